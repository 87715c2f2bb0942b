package game.view;

import app.screen.ScreenCanvas;
import game.ParticlePool;
import game.Random;
import game.Rect;
import javax.microedition.lcdui.game.Sprite;
import ui.Widget;

public class Snake implements Screen
{
    ScreenCanvas canvas;
    Widget primaryWidget;
    Widget secondaryWidget;
    ParticlePool particles;
    final byte firstMode;
    final byte secondMode;
    final byte thirdMode;
    final byte fourthMode;
    final byte fifthMode;
    final byte sixthMode;
    final byte seventhMode;
    final byte eighthMode;
    final byte ninthMode;
    final byte tenthMode;
    final byte eleventhMode;
    final byte twelfthMode;
    final byte thirteenthMode;
    final byte fourteenthMode;
    final byte fifteenthMode;
    final byte sixteenthMode;
    final byte seventeenthMode;
    Sprite dec;
    Sprite test3;
    Sprite test;
    Sprite test2;
    Rect focus;
    Rect[] segments;
    Rect[][] enemyGroup;
    Rect[] enemyGroup2;
    int bestScore;
    int maxLength;
    int spawnRangeX;
    int spawnRangeY;
    int score;
    int speed;
    int segmentSize;
    int snakeLength;
    int step;
    int headX;
    int headY;
    int moveX;
    int moveY;
    int scrollCellX;
    int scrollCellY;
    int bonus;
    int playerColor;
    int enemyLengthStep;
    int[] enemySpeed;
    int[] enemySegmentSize;
    int[] enemyLength;
    int[] enemyStep;
    int[] enemyHeadX;
    int[] enemyHeadY;
    int[] enemyMoveX;
    int[] enemyMoveY;
    int[] enemyBonus;
    int[] enemyColor;
    int[] enemyAngle;
    int[] enemyTarget;
    int[] enemyTargetItem;
    int[] levelLengths;
    int enemyCount;
    int fieldWidth;
    int fieldHeight;
    int cellWidth;
    int cellHeight;
    int[] enemyType;
    int[] enemyType2;
    int stateTime;
    int[] enemyStateTime;
    int shedCooldown;
    int[] enemyModeTime;
    int shedTime;
    int[] enemyShedTime;
    int blinkTime;
    int[] enemyBlinkTime;
    boolean[] active;
    boolean[] enemyType3;
    boolean[] enemyType4;
    boolean paused;
    boolean[] enemyDying;
    boolean[] enemyPresent;
    boolean growRequested;
    boolean growDone;
    boolean staticPlay;
    boolean[] enemyShedding;
    boolean blinkOn;
    boolean[] enemyBlinkOn;
    int centerX;
    int centerY;
    int particleChance;

    /**
     * Grows the player's snake by 20 segments (at most up to 501)
     * once a grow has been requested, and moves the focus halfway
     * towards the head.
     */
    public void grow()
    {
        // growDone makes this run once per request; a second call does nothing until growDone is
        // cleared elsewhere.
        if((growRequested) && (!growDone))
            {
                growDone=true;
                int                    grow=20;
                for(int            i=0;i<grow;i++)
                    {
                        // segments holds at most 501 entries (indices 0..500), so slots past 500
                        // are skipped rather than written.
                        if(snakeLength+i<501)
                            {
                                // Each new segment copies the position of the one before it, so
                                // the added tail starts stacked on the old last segment and
                                // spreads out as the body follows.
                                segments[snakeLength+i]=new Rect(segments[(snakeLength+i)-1].x,
                                                                 segments[(snakeLength+i)-1].y,segmentSize,segmentSize);
                            }
                    }
                // The length is raised by the full 20 first and trimmed below. From 495 it goes to
                // 515, is cut back to 501, and bonus gains 20 - 14 = 6.
                snakeLength+=grow;
                bonus+=grow;
                if(snakeLength>501)
                    {
                        int            excess=(snakeLength-501);
                        snakeLength=501;
                        // This keeps bonus equal to the number of segments actually added.
                        bonus-=excess;
                    }
                if((snakeLength>maxLength)||(maxLength==0))
                    maxLength=snakeLength;
                // The count is floored at 0, so it never goes negative even when no item was
                // counted.
                enemyCount--;
                if(enemyCount<0)
                    {
                        enemyCount=0;
                    }
                // This moves focus halfway towards segment 1. An arithmetic shift of a negative
                // gap rounds towards minus infinity, so -3 >> 1 gives -2.
                focus.x+=(segments[1].x-focus.x)>>1;
                focus.y+=(segments[1].y-focus.y)>>1;
            }
    }//grow
    /**
     * Grows one enemy snake by 20 segments (at most up to 501)
     * once a grow has been requested, and moves the focus halfway
     * towards that enemy's head.
     * @param index the index of the enemy.
     */
    public void growEnemy(int index)
    {
        // This shares growRequested and growDone with grow(), so one request grows either the
        // player or one enemy, not both.
        if((growRequested) && (!growDone))
            {
                growDone=true;
                int                grow=20;
                for(int                i=0;i<grow;i++)
                    {
                        // The same 501-slot limit as the player's segments applies to each
                        // enemyGroup row.
                        if(enemyLength[index]+i<501)
                            {
                                enemyGroup[index][(enemyLength[index])+i]=
                                    new Rect(enemyGroup[index][(enemyLength[index]+i)-1].x,
                                             enemyGroup[index][(enemyLength[index]+i)-1].y,
                                             enemySegmentSize[index],enemySegmentSize[index]);
                            }
                    }
                enemyLength[index]+=grow;
                enemyBonus[index]+=grow;
                if(enemyLength[index]>501)
                    {
                        int            excess=(enemyLength[index]-501);
                        enemyLength[index]=501;
                        enemyBonus[index]-=excess;
                    }
                enemyCount--;
                if(enemyCount<0)
                    {
                        enemyCount=0;
                    }
                // The focus moves halfway towards segment 1 of this enemy.
                focus.x+=(enemyGroup[index][1].x-focus.x)>>1;
                focus.y+=(enemyGroup[index][1].y-focus.y)>>1;
            }
    }//growEnemy
    /**
     * Places an item of type 1 or 2 at a random spot around
     * the centre of the field. Nothing is placed when it
     * would overlap another active item.
     * @param index the slot of the item.
     * @param type the colour of the item, or -1 for a random one.
     */
    public void spawnEnemy(int index,int type)
    {
        // The type argument does not set the sprite type; it is always 1 or 2 here. The argument
        // only sets enemyType2 below.
        enemyType[index]=1+Random.nextInt(2);
        // This is half minus an eighth of the field, i.e. 3/8 of it. A width of 320 gives 160 - 40
        // = 120, so x falls within ±120 of the centre before scrolling.
        int            rangeX=(fieldWidth>>1)-(fieldWidth>>3);
        int            rangeY=(fieldHeight>>1)-(fieldHeight>>3);
        // Subtracting the scroll offset keeps the item at the same place relative to the visible
        // view.
        int            x=centerX+Random.nextSigned(rangeX)-scrollCellX*cellWidth;
        int            y=centerY+Random.nextSigned(rangeY)-scrollCellY*cellHeight;
        int            d=0;
        if(enemyType[index]==1)
            {
                d=test2.getHeight();
            }
        else
            if(enemyType[index]==2)
                {
                    d=test.getHeight();
                }
        // The rect is stored before the overlap test, so a rejected call still replaces
        // enemyGroup2[index] while active[index] stays as it was.
        enemyGroup2[index]=new Rect(x-(d>>1),y-(d>>1),d,d);
        boolean            s=true;
        // This checks all 350 item slots except the one being filled.
        for(int            i=0;i<350;i++)
            {
                if(index!=i)
                    {
                        if((active[i])&&(enemyGroup2[index].intersects(enemyGroup2[i])))
                            {
                                s=false;
                                break;
                            }
                    }
            }
        if(!s)
            return;
    
        if(type!=-1)
            enemyType2[index]=type;
        else
            enemyType2[index]=Random.nextInt(9);
        enemyType3[index]=false;
        enemyType4[index]=false;
        active[index]=true;
        enemyCount++;
    }//spawnEnemy(2)
    /**
     * Places an item centred on the given point. Nothing is
     * placed when it would overlap another active item.
     * @param index the slot of the item.
     * @param type2 the colour of the item, or -1 for a random one.
     * @param rndX x-coordinate of the centre.
     * @param rndY y-coordinate of the centre.
     * @param spriteType1 the sprite type, clamped to 1..4.
     * @param spriteType2 the value of the item's enemyType4 flag.
     */
    public void spawnEnemyAt(int index,int type2,int rndX,int rndY,int spriteType1,boolean spriteType2)
    {
        // Sprite types outside 1..4 are clamped, so any int is accepted.
        enemyType[index]=spriteType1;
        if(enemyType[index]<1)
            enemyType[index]=1;
        else
            if(enemyType[index]>4)
                enemyType[index]=4;
        int            x=rndX;
        int            y=rndY;
        int            d=0;
        if(enemyType[index]==1)
            {
                d=test2.getHeight();
            }
        else
            if(enemyType[index]==2)
                {
                    d=test.getHeight();
                }
            else
                if(enemyType[index]==3)
                    {
                        d=test3.getHeight();
                    }
                else
                    {
                        // Type 4, the clamped upper bound, takes its size from the dec sprite.
                        d=dec.getHeight();
                    }
        enemyGroup2[index]=new Rect(x-(d>>1),y-(d>>1),d,d);
        boolean            s=true;
        // The overlap rule is the same as in spawnEnemy: any active item touching the new rect
        // cancels the spawn.
        for(int            i=0;i<350;i++)
            {
                if(index!=i)
                    {
                        if((active[i])&&(enemyGroup2[index].intersects(enemyGroup2[i])))
                            {
                                s=false;
                                break;
                            }
                    }
            }
        if(!s)
            return;
    
        if(type2!=-1)
            enemyType2[index]=type2;
        else
            enemyType2[index]=Random.nextInt(9);
        enemyType3[index]=false;
        if(spriteType2)
            enemyType4[index]=true;
        else
            enemyType4[index]=false;
        active[index]=true;
        enemyCount++;
    }//spawnEnemyAt
    /**
     * Resets the player's snake: sizes, length, colour and a
     * random starting direction with its edge target.
     */
    public void reset()
    {
        int            size=(ScreenCanvas.width<ScreenCanvas.height)?
            (ScreenCanvas.width):(ScreenCanvas.height);
        speed=5;
        // The segment size is 1/16 of the smaller screen side and at least 1; a 240x320 screen
        // gives 15.
        segmentSize=size>>4;
        if(segmentSize<1)
            segmentSize=1;
        snakeLength=11;
        score=20;
        maxLength=snakeLength;
        bestScore=score;
        bonus=0;
        playerColor=Random.nextInt(9);
        if(ScreenCanvas.height<=240)
            {
                step=2;
            }
        else
            if(ScreenCanvas.height<=360)
                {
                    step=2;
                }
            else
                if(ScreenCanvas.height<=432)
                    {
                        step=2;
                    }
                else
                    if(ScreenCanvas.height<=480)
                        {
                            step=3;
                        }
                    else
                        if((ScreenCanvas.width<=360)&&(ScreenCanvas.height<=640))
                            {
                                step=3;
                            }
                        else
                            {
                                step=3;
                            }
        // Any screen 480 or wider uses step 3, whatever its height.
        if(ScreenCanvas.width>=480)
            step=3;
        int            d=Random.nextInt(4);
        int            mid;
        if(ScreenCanvas.width<=ScreenCanvas.height)
            {
                // mid is the gap between neighbouring segments: the smaller screen side / 240, and
                // at least 1. A 480x800 screen gives 2.
                mid=((ScreenCanvas.width/240));
            }
        else
            {
                mid=(ScreenCanvas.height/240);
            }
        if(mid<1)
            {
                mid=1;
            }
        int            hmid=0;
        int            vmid=0;
        if(d==0)
            hmid=mid;
        else
            if(d==1)
                hmid=-mid;
            else
                if(d==2)
                    vmid=mid;
                else
                    if(d==3)
                        vmid=-mid;
        // Segment 0 sits at the centre. The body trails in direction d, and the target is set on
        // the opposite edge, so the head moves away from its own body.
        for(int            i=0;i<snakeLength;i++)
            {
                segments[i]=new Rect((centerX-(segmentSize>>1))+(i*hmid),
                                     (centerY-(segmentSize>>1))+(i*vmid),segmentSize,segmentSize);
            }
        if(d==0)
            {
                // With d == 0 the body extends towards +x, so the target is the middle of the left
                // edge.
                setTarget(0,ScreenCanvas.height>>1);
            }
        else
            if(d==1)
                {
                    setTarget(ScreenCanvas.width,ScreenCanvas.height>>1);
                }
            else
                if(d==2)
                    {
                        setTarget(ScreenCanvas.width>>1,0);
                    }
                else
                    if(d==3)
                        {
                            setTarget(ScreenCanvas.width>>1,ScreenCanvas.height);
                        }
        // The state flags are cleared last, so a reset during shedding ends the blinking as well.
        staticPlay=false;
        blinkOn=false;
        shedCooldown=0;
        blinkTime=0;
        stateTime=0;
        paused=false;
    }//reset()
    /**
     * Initializes the four enemy snakes with growing lengths
     * and fills the table of level lengths.
     */
    public void initLevels()
    {
        // An unset step defaults to 100, giving the four enemies lengths 100, 200, 300 and 400.
        if(enemyLengthStep==0)
            enemyLengthStep=100;
        for(int    i=0;i<4;i++)
            initEnemy(i,(i+1)*enemyLengthStep);
        int            incr=31;
        for(int    i=0;i<15;i++)
        {
            // The level lengths are 31, 62, ... up to 465. With incr 31 the floor of 11 never
            // applies, but it stays as a guard if incr changes.
            levelLengths[i]=(i+1)*incr;
            if(levelLengths[i]<11)
                levelLengths[i]=11;
        }
    }//initLevels()
    /**
     * Initializes an enemy snake at a random spot away from the
     * centre, heading towards the centre.
     * @param index the index of the enemy.
     * @param length the length, or -1 for the minimum of 11.
     */
    public void initEnemy(int index,int length)
    {
        enemySpeed[index]=5;
        enemySegmentSize[index]=segmentSize;
        // -1 selects the minimum length. Any other value below 11 is raised to 11.
        if(length==-1)
            enemyLength[index]=11;
        else
            {
                enemyLength[index]=length;
                if(enemyLength[index]<11)
                    enemyLength[index]=11;
            }
        enemyBonus[index]=0;
        enemyColor[index]=Random.nextInt(9);
        enemyAngle[index]=0;
        enemyTarget[index]=-1;
        enemyPresent[index]=true;
        int            aux;
        int            x;
        int            y;
        // retry until the point lies outside the central area
        do
            {
                x=(ScreenCanvas.width>>1)+Random.nextSigned(spawnRangeX);
                y=(ScreenCanvas.height>>1)+Random.nextSigned(spawnRangeY);
            }
        // A point is rejected only when it lies within half the spawn range on both axes, so
        // enemies never start in the central rectangle.
        while((Math.abs((ScreenCanvas.width>>1)-x)<(spawnRangeX>>1))&&
              (Math.abs((ScreenCanvas.height>>1)-y)<(spawnRangeY>>1)));
        enemyStep[index]=step;
        int            hmid=0;
        int            vmid=0;
        int            mid;
        if(ScreenCanvas.width<=ScreenCanvas.height)
            {
                mid=(ScreenCanvas.width/240);
            }
        else
            {
                mid=(ScreenCanvas.height/240);
            }
        if(mid<1)
            {
                mid=1;
            }
        // Note that the quadrant is chosen relative to centerX/centerY, while the spawn point was
        // chosen around the screen's half-size.
        if(x<centerX)
            {
                if(y<centerY)
                    {
                        aux=4;
                        // Diagonal spacing is mid minus a quarter of mid, to shorten the diagonal
                        // step. mid 4 gives 3, but mid 1..3 gives mid unchanged because mid >> 2
                        // is 0.
                        hmid=-(mid-(mid>>2));
                        vmid=-(mid-(mid>>2));
                    }
                else if(y>centerY)
                    {
                        aux=7;
                        hmid=-(mid-(mid>>2));
                        vmid=(mid-(mid>>2));
                    }
                else
                    {
                        aux=1;
                        hmid=-mid;
                    }
            }
        else
            if(x>centerX)
                {
                    if(y<centerY)
                        {
                            aux=5;
                            hmid=mid-(mid>>2);
                            vmid=-(mid-(mid>>2));
                        }
                    else if(y>centerY)
                        {
                            aux=6;
                            hmid=mid-(mid>>2);
                            vmid=(mid-(mid>>2));
                        }
                    else
                        {
                            aux=0;
                            hmid=mid;
                        }
                }
            else
                if(y<centerY)
                    {
                        aux=3;
                        vmid=-mid;
                    }
                else
                    if(y>centerY)
                        {
                            aux=2;
                            vmid=mid;
                        }
                    else
                        {
                            // A point exactly at the centre gets no direction; every segment
                            // overlaps the head and the target is left unchanged.
                            aux=-1;
                        }
        enemyGroup[index][0]=new Rect(x-(enemySegmentSize[index]>>1),y-(enemySegmentSize[index]>>1),
                                      enemySegmentSize[index],enemySegmentSize[index]);
        for(int            i=1;i<enemyLength[index];i++)
            {
                enemyGroup[index][i]=new Rect((x-(enemySegmentSize[index]>>1))+(i*hmid),
                                              (y-(enemySegmentSize[index]>>1))+(i*vmid),
                                              enemySegmentSize[index],enemySegmentSize[index]);
            }
        // Each enemy aims at the screen edge or corner opposite the side its body trails towards.
        if(aux==0)
            {
                setEnemyTarget(index,0,ScreenCanvas.height>>1);
            }
        else if(aux==1)
            {
                setEnemyTarget(index,ScreenCanvas.width,ScreenCanvas.height>>1);
            }
        else if(aux==2)
            {
                setEnemyTarget(index,ScreenCanvas.width>>1,0);
            }
        else if(aux==3)
            {
                setEnemyTarget(index,ScreenCanvas.width>>1,ScreenCanvas.height);
            }
        else if(aux==4)
            {
                setEnemyTarget(index,ScreenCanvas.width,ScreenCanvas.height);
            }
        else if(aux==5)
            {
                setEnemyTarget(index,0,ScreenCanvas.height);
            }
        else if(aux==6)
            {
                setEnemyTarget(index,0,0);
            }
        else if(aux==7)
            {
                setEnemyTarget(index,ScreenCanvas.width,0);
            }
        updateLayout(index);
        enemyShedding[index]=false;
        enemyBlinkOn[index]=false;
        // The first shedding starts after 1250 to 11249 time units.
        enemyModeTime[index]=1250+Random.nextInt(10000);
        enemyBlinkTime[index]=0;
        enemyTargetItem[index]=-1;
        enemyStateTime[index]=0;
        enemyDying[index]=false;
    }//initEnemy
    /**
     * Moves the snake's target along the screen border.
     * Near the corners the target moves faster than in the
     * middle of an edge.
     * @param direction 0 or 1, the way round the border.
     */
    public void moveTarget(int direction)
    {
        boolean         d=false;
        // mid is 1/6 of the larger screen side. f is a third larger and is used within edge of a
        // corner. For 240x320: mid 53, f 70, edge 60.
        int             mid=((ScreenCanvas.width<=ScreenCanvas.height)?(ScreenCanvas.height/6):(ScreenCanvas.width/6));
        if(mid<1)
            mid=1;
        int             f=mid+(mid/3);
        int             edge=((ScreenCanvas.width<=ScreenCanvas.height)?(ScreenCanvas.width>>2):(ScreenCanvas.height>>2));
        if(direction==0)
            {
                // The checks need the target to lie exactly on a border. setTarget and the clamps
                // below keep it there, so the target can walk round the edge.
                if((headX==0)&&(headY<ScreenCanvas.height))
                    {
                        if((headY>=edge)&&(headY<(ScreenCanvas.height-edge)))
                            headY+=mid;
                        else
                            headY+=f;
                        // Clamping to the border value is what lets the next call match the
                        // adjacent edge's branch and turn the corner.
                        if(headY>ScreenCanvas.height)
                            headY=ScreenCanvas.height;
                        d=true;
                    }
                else if((headX==ScreenCanvas.width)&&(headY>0))
                    {
                        if((headY<=(ScreenCanvas.height-edge))&&(headY>edge))
                            headY-=mid;
                        else
                            headY-=f;
                        if(headY<0)
                            headY=0;
                        d=true;
                    }
                else if((headY==0)&&(headX>0))
                    {
                        if((headX<=(ScreenCanvas.width-edge))&&(headX>edge))
                            headX-=mid;
                        else
                            headX-=f;
                        if(headX<0)
                            headX=0;
                        d=true;
                    }
                else if((headY==ScreenCanvas.height)&&(headX<ScreenCanvas.width))
                    {
                        if((headX>=edge)&&(headX<(ScreenCanvas.width-edge)))
                            headX+=mid;
                        else
                            headX+=f;
                        if(headX>ScreenCanvas.width)
                            headX=ScreenCanvas.width;
                        d=true;
                    }
            }
        else
            if(direction==1)
                {
                    if((headX==ScreenCanvas.width)&&(headY<ScreenCanvas.height))
                        {
                            if((headY>=edge)&&(headY<(ScreenCanvas.height-edge)))
                                headY+=mid;
                            else
                                headY+=f;
                            if(headY>ScreenCanvas.height)
                                headY=ScreenCanvas.height;
                            d=true;
                        }
                    else if((headX==0)&&(headY>0))
                        {
                            if((headY<=(ScreenCanvas.height-edge))&&(headY>edge))
                                headY-=mid;
                            else
                                headY-=f;
                            if(headY<0)
                                headY=0;
                            d=true;
                        }
                    else if((headY==ScreenCanvas.height)&&(headX>0))
                        {
                            if((headX<=(ScreenCanvas.width-edge))&&(headX>edge))
                                headX-=mid;
                            else
                                headX-=f;
                            if(headX<0)
                                headX=0;
                            d=true;
                        }
                    else if((headY==0)&&(headX<ScreenCanvas.width))
                        {
                            if((headX>=edge)&&(headX<(ScreenCanvas.width-edge)))
                                headX+=mid;
                            else
                                headX+=f;
                            if(headX>ScreenCanvas.width)
                                headX=ScreenCanvas.width;
                            d=true;
                        }
                }
        // The movement is recomputed only when the target moved. It points from target to centre,
        // the opposite sign from setEnemyTarget.
        if(d)
            {
                moveX=centerX-headX;
                moveY=centerY-headY;
            }
    }
    /**
     * Converts the specified angle to one of
     * 16 directions.
     * @param angle the angle in radians.
     * @return the corresponding direction.
     */
    public int angleToSector(double angle)
    {
        // The bands are 0.3925 wide (a sixteenth of 2 × 3.14). Sectors count down as the angle
        // rises, so [0, 0.3925) is 15 and [5.8875, ∞) is 0.
        if(angle>=5.8875)
            return 0;
        if(angle>=5.495)
            return 1;
        if(angle>=5.1025)
            return 2;
        if(angle>=4.71)
            return 3;
        if(angle>=4.3175)
            return 4;
        if(angle>=3.925)
            return 5;
        if(angle>=3.5325)
            return 6;
        if(angle>=3.14)
            return 7;
        if(angle>=2.7475)
            return 8;
        if(angle>=2.355)
            return 9;
        if(angle>=1.9625)
            return 10;
        if(angle>=1.57)
            return 11;
        if(angle>=1.1775)
            return 12;
        if(angle>=0.785)
            return 13;
        if(angle>=0.3925)
            return 14;
        if(angle>=0.0)
            return 15;
        // Negative angles map to the same sector as their positive equivalent: -0.2 gives 0, like
        // 6.08.
        if(angle>=-0.3925)
            return 0;
        if(angle>=-0.785)
            return 1;
        if(angle>=-1.1775)
            return 2;
        if(angle>=-1.57)
            return 3;
        if(angle>=-1.9625)
            return 4;
        if(angle>=-2.355)
            return 5;
        if(angle>=-2.7475)
            return 6;
        if(angle>=-3.14)
            return 7;
        if(angle>=-3.5325)
            return 8;
        if(angle>=-3.925)
            return 9;
        if(angle>=-4.3175)
            return 10;
        if(angle>=-4.71)
            return 11;
        if(angle>=-5.1025)
            return 12;
        if(angle>=-5.495)
            return 13;
        if(angle>=-5.8875)
            return 14;
        // Anything below -5.8875 falls into sector 15.
        return 15;
    }//angleToSector
    /**
     * Sets the snake's target to the given point, clamped to
     * the screen, and updates the movement towards it.
     * @param pointX x-coordinate.
     * @param pointY y-coordinate.
     */
    public void setTarget(int pointX,int pointY)
    {
        // The target is clamped to 0..width and 0..height, the inclusive range that moveTarget's
        // border checks rely on.
        headX=pointX;
        headY=pointY;
        if(headX<0)
            headX=0;
        else if(headX>ScreenCanvas.width)
            headX=ScreenCanvas.width;
        if(headY<0)
            headY=0;
        else if(headY>ScreenCanvas.height)
            headY=ScreenCanvas.height;
        moveX=centerX-headX;
        moveY=centerY-headY;
    }//setTarget(2)
    /**
     * Sets an enemy's target coordinates, clamped to the
     * screen. A coordinate of -1 is left unchanged.
     * @param index the enemy.
     * @param pointX the "x"-coordinate.
     * @param pointY the "y"-coordinate.
     */
    public void setEnemyTarget(int index,int pointX,int pointY)
    {
        // -1 is a sentinel for "keep this axis", so a target of x = -1 cannot be set directly; it
        // would have clamped to 0 anyway.
        if(pointX!=-1)
            {
                enemyHeadX[index]=pointX;
                if(enemyHeadX[index]<0)
                    enemyHeadX[index]=0;
                else if(enemyHeadX[index]>ScreenCanvas.width)
                    enemyHeadX[index]=ScreenCanvas.width;
                enemyMoveX[index]=enemyHeadX[index]-centerX;
            }
        if(pointY!=-1)
            {
                enemyHeadY[index]=pointY;
                if(enemyHeadY[index]<0)
                    enemyHeadY[index]=0;
                else if(enemyHeadY[index]>ScreenCanvas.height)
                    enemyHeadY[index]=ScreenCanvas.height;
                enemyMoveY[index]=enemyHeadY[index]-centerY;
            }
    }//setEnemyTarget(3)
    /**
     * Runs all per-frame updates of the running game.
     * @param dt the time elapsed since the last frame.
     */
    public void updateWorld(long dt)
    {
        // The order matters: input and scrolling run before the bodies move, and the timers run
        // after movement, so shed items use this frame's tail positions.
        readInput();
        scroll();
        for(int            i=0;i<4;i++)
            {
                moveGroup(i);
            }
        followSegments(dt);
        updateMovement(dt);
        refreshUnits();
        updateWander(dt);
        updateAim();
        updateGroupAims();
        updateTimers(dt);
        updateEnemies(dt);
    }
    /**
     * Updates the player's shedding, blinking and cooldown timers
     * and emits particles along the body.
     * @param a the elapsed time.
     */
    public void updateTimers(long a)
    {
        // While paused, no timers advance and no particles are emitted.
        if(paused)
            return;
        if(!staticPlay)
            {
                if(shedCooldown>0)
                    {
                        // dt is a long; the compound assignment narrows the result back to int.
                        shedCooldown-=a;
                        if(shedCooldown<0)
                            shedCooldown=0;
                    }
            }
        else
            {
                // Shedding stops on its own once the snake is at the minimum length.
                if(snakeLength<=11)
                    {
                        staticPlay=false;
                        return;
                    }
                blinkTime+=a;
                if(blinkTime>=200)
                    {
                        blinkTime=0;
                        blinkOn=!blinkOn;
                    }
                shedTime+=a;
                if(shedTime>=500)
                    {
                        shedTime=0;
                        shrink();
                    }
            }
        boolean	lState=false;
        if(staticPlay)
            {
                // Shedding resets the chance to 1 in 6 per segment. Afterwards it rises by 6 each
                // frame and emission stops once it reaches 60. The increment happens before the
                // draw, so nextInt never sees 0.
                particleChance=6;
                lState=true;
            }
        else if(particleChance<60)
            {
                particleChance+=6;
                lState=true;
            }
        if(lState)
            for(int i=3;i<snakeLength-1;i++)
                {
                    if(Random.nextInt(particleChance)==0)
                        spawnParticle(segments[i].centerX(),
                                      segments[i].centerY());
                }
    }//updateTimers()
    /**
     * Drops the player's last segment as an item into the first
     * free slot, ending the shedding at the minimum length of 11.
     */
    public void shrink()
    {
        // Nothing is dropped at or below the minimum length.
        if(snakeLength<=11)
            return;
        for(int i=0;i<350;i++)
        {
            if(!active[i])
            {
                // If spawnEnemyAt rejects the spot because it overlaps another item, no item
                // appears, but the length is still reduced below.
                spawnEnemyAt(i,playerColor,
                             segments[snakeLength-1].centerX(),
                             segments[snakeLength-1].centerY(),
                             itemTypeFor(snakeLength),false);
                snakeLength--;
                if(snakeLength<=11)
                {
                    snakeLength=11;
                    staticPlay=false;
                    blinkOn=false;
                    shedCooldown=0;
                    blinkTime=0;
                }
                // Only one segment is dropped per call. If all 350 slots are active, nothing
                // happens and the length is kept.
                return;
            }
        }
    }
    /**
     * Updates the shedding timers of the enemy snakes. While
     * shedding, an enemy blinks and drops its last segment as an
     * item every 500 ms; at most three enemies shed at a time.
     * @param a the elapsed time.
     */
    public void updateEnemies(long a)
    {
        for(int i=0;i<4;i++)
        {
            // Dying enemies keep their timers frozen.
            if(enemyDying[i])
                continue;
            if(!enemyShedding[i])
            {
                if(enemyModeTime[i]>0)
                {
                    enemyModeTime[i]-=a;
                    if(enemyModeTime[i]<0)
                        enemyModeTime[i]=0;
                    if(enemyModeTime[i]==0)
                    {
                        int numShedding=0;
                        for(int j=0;j<4;j++)
                        {
                            if(enemyShedding[j])
                                numShedding++;
                        }
                        // At most three of the four enemies shed at once. Otherwise this one waits
                        // another 5000 to 14999 before trying again.
                        if(numShedding<3)
                        {
                            // Shedding lasts 1000 to 4999. enemyShedTime is not reset here, so the
                            // first drop may come sooner than 500.
                            enemyModeTime[i]=1000+Random.nextInt(4000);
                            enemyShedding[i]=true;
                        }
                        else
                        {
                            enemyModeTime[i]=5000+Random.nextInt(10000);
                        }
                    }
                }
            }
            else
            {
                if(enemyModeTime[i]>0)
                {
                    enemyModeTime[i]-=a;
                    if(enemyModeTime[i]<0)
                        enemyModeTime[i]=0;
                    if(enemyModeTime[i]==0)
                    {
                        enemyShedding[i]=false;
                        enemyBlinkOn[i]=false;
                        enemyModeTime[i]=5000+Random.nextInt(10000);
                        enemyBlinkTime[i]=0;
                        // continue skips the blink and drop steps on the frame shedding ends.
                        continue;
                    }
                }
                enemyBlinkTime[i]+=a;
                if(enemyBlinkTime[i]>=200)
                {
                    enemyBlinkTime[i]=0;
                    enemyBlinkOn[i]=!enemyBlinkOn[i];
                }
                enemyShedTime[i]+=a;
                if(enemyShedTime[i]>=500)
                {
                    enemyShedTime[i]=0;
                    // An enemy at the minimum length keeps blinking until its mode time runs out,
                    // but drops nothing.
                    if(enemyLength[i]>11)
                    {
                        for(int j=0;j<350;j++)
                        {
                            if(!active[j])
                            {
                                spawnEnemyAt(j,enemyColor[i],
                                             enemyGroup[i][enemyLength[i]-1].centerX(),
                                             enemyGroup[i][enemyLength[i]-1].centerY(),
                                             itemTypeFor(enemyLength[i]),false);
                                enemyLength[i]--;
                                if(enemyLength[i]<=11)
                                {
                                    enemyLength[i]=11;
                                    enemyShedding[i]=false;
                                    enemyBlinkOn[i]=false;
                                    enemyModeTime[i]=5000+Random.nextInt(10000);
                                    enemyBlinkTime[i]=0;
                                }
                                // One drop per enemy per 500 ms: the first free slot is used, and
                                // the search stops there.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
