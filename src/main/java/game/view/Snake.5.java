package game.view;

import app.screen.ScreenCanvas;
import game.KeyInput;
import game.Rect;
import game.track.Painter;
import javax.microedition.lcdui.Image;

// Collision checks, input reading, scrolling, group movement and segment following of the Snake class.
// It uses these members declared elsewhere:
//   public void spawnWave()
//   public void spawnGroup(int index)
//   public void moveTarget(int index)
//   public void startCountdown()
public class Snake implements Screen
{
    final byte dirUp,dirRight,dirDown,dirLeft,cursorNone,cursorUp,cursorDown,cursorPrev,cursorNext;
    ScreenCanvas screen;
    Painter firstPainter;
    Painter secondPainter;
    Image background;
    Rect focus;
    Rect[] segments;
    Rect[][] groups;
    Rect[] enemyBounds;
    int length;
    int enemySpeed;
    int moveX;
    int moveY;
    int cellWidth;
    int cellHeight;
    int extraLength;
    int[]counts;
    int[]enemyHp;int[]bulletX;int[]bulletY;
    int delayTimer;
    boolean[]active;
    boolean paused2;
    boolean[]active2;
    boolean bonusActive;
    boolean[]enemyFrozen;
    int centerX2;
    int centerY2;
    int offsetX;
    int offsetY2;

    public void checkCollisions()
    {
        int enemyMargin;
        int k1;
        int l1;
        // Collision slack is one eighth of the head width, added to the sum of the two radii.
        enemyMargin=this.segments[1].width>>3;
        int flag=0;
        int flag2=0;
        if(!this.paused2)
            for(k1=0;k1<4;k1++)
            {
                if(this.active2[k1])
                    continue;
                // Group entries 0 and 1 are skipped; only the trailing entries of a group can hit
                // the snake head.
                for(l1=2;l1<this.counts[k1];l1++)
                {
                    if((this.groups[k1][l1].right()<0)||(this.groups[k1][l1].x>ScreenCanvas.screenWidth)||(this.groups[k1][l1].bottom()<0)||(this.groups[k1][l1].y>ScreenCanvas.screenHeight)||(distance(this.segments[1].centerX(),this.segments[1].centerY(),this.groups[k1][l1].centerX(),this.groups[k1][l1].centerY())>(this.segments[1].width>>1)+(this.groups[k1][l1].width>>1)+enemyMargin))
                        continue;
                    spawnWave();
                    // Setting k1 past the loop bound, together with the break, ends both loops
                    // after the first hit, so spawnWave runs at most once per call.
                    k1=4;
                    break;
                }
            }

        if(!this.paused2)
            for(k1=0;k1<4;k1++){
                    if(this.active2[k1])     continue;
                    // Checks a group head (entry 1) against body segments from index 2 on; the
                    // break limits it to one spawnGroup per group.
                    for(l1=2;l1<this.length;l1++){
                        if(distance(this.groups[k1][1].centerX(),this.groups[k1][1].centerY(),this.segments[l1].centerX(),this.segments[l1].centerY())>(this.groups[k1][1].width>>1)+(this.segments[l1].width>>1)+enemyMargin)
                            continue;
                            spawnGroup(k1);
                            break;
                    }
            }
        // This pass also runs while paused. Group heads collide with the bodies of other live
        // groups; l1=4 moves on to the next k1 after a hit.
        for(k1=0;k1<4;k1++)
        {
            if(this.active2[k1])
                continue;
            for(l1=0;l1<4;l1++)
            {
                if(l1==k1)
                    continue;
                if(this.active2[l1])
                {
                    continue;
                }
                for(int i2=2;i2<this.counts[l1];i2++)
                {
                    if(distance(this.groups[k1][1].centerX(),this.groups[k1][1].centerY(),this.groups[l1][i2].centerX(),this.groups[l1][i2].centerY())>(this.groups[k1][1].width>>1)+(this.groups[l1][i2].width>>1)+enemyMargin)
                        continue;
                    spawnGroup(k1);
                    l1=4;
                    break;
                }
            }
        }
    }
    
    public void readInput()
    {
        if(this.paused2)
            return;
        // Left acts only when right is not also pressed. Pressing both does nothing, and each key
        // is accepted either as an action or as a raw key code.
        if((KeyInput.isActionActive(3))||(KeyInput.isKeyHeld(52)))
            if((!KeyInput.isActionActive(4))&&(!KeyInput.isKeyHeld(54)))
            {
                moveTarget(0);
                return;
            }
        if((!KeyInput.isActionActive(4))&&(!KeyInput.isKeyHeld(54)))
            return;
        if((!KeyInput.isActionActive(3))&&(!KeyInput.isKeyHeld(52)))
            moveTarget(1);
    }

    public void scroll()
    {
        int shift;
        int newX;
        int newY;
        int dirX;
        int dirY;
        int dirX2=0;
        if(paused2){
            cellWidth=0;cellHeight=0;return;
        }
        shift=this.enemySpeed;
        newX=this.centerX2+this.moveX;
        newY=this.centerY2+this.moveY;
        dirX=this.moveX;
        dirY=this.moveY;
        int throttleY3=0;
        int i1=distance(this.centerX2,this.centerY2,newX,newY);
        if((this.centerX2!=newX)||(this.centerY2!=newY))
        {
            // Scales the move vector to length 1<<shift on the approximate metric. Example
            // moveX=3, moveY=4, shift=4: i1=5, so dirX2=48/5=9 and dirY=64/5=12. Guarded because
            // i1 is zero when there is no move.
            dirX2=(dirX<<shift)/i1;
            throttleY3=(dirY<<shift)/i1;
        }
        if(this.bonusActive)
        {
            // boost: add three quarters of the step, at least one unit
            int lK=0;
            // Below magnitude 4 the quarter is dropped, so small steps receive their whole value
            // and at least 1 is added. Example 8 becomes 8+6=14, and 1 becomes 2.
            if((dirX2>=4)||(dirX2<=-4))
                lK=dirX2>>2;
            int throttleX2=dirX2-lK;
            if(throttleX2==0)
            {
                if(dirX2<0)
                    throttleX2=-1;
                else if(dirX2>0)
                    throttleX2=1;
            }
            dirX2+=throttleX2;
            lK=0;
            if((throttleY3>=4)||(throttleY3<=-4))
                lK=throttleY3>>2;
            int throttleY2=throttleY3-lK;
            if(throttleY2==0)
            {
                if(throttleY3<0)
                    throttleY2=-1;
                else if(throttleY3>0)
                    throttleY2=1;
            }
            throttleY3+=throttleY2;
        }
        this.offsetX+=dirX2;
        this.offsetY2+=throttleY3;
        // Keeps the background offset within one image size either way so it can tile without
        // growing. Only one wrap is applied, so a step larger than the image would leave it out of
        // range.
        if(this.offsetX>background.getWidth())
        {
            this.offsetX-=background.getWidth();
        }
        else if(this.offsetX<-background.getWidth())
        {
            this.offsetX+=background.getWidth();
        }
        if(this.offsetY2>background.getHeight())
        {
            this.offsetY2-=background.getHeight();
        }
        else if(this.offsetY2<-background.getHeight())
        {
            this.offsetY2+=background.getHeight();
        }
        // The scroll delta is kept in cellWidth/cellHeight for use elsewhere. It is cleared while
        // paused, so nothing drifts.
        this.cellWidth=dirX2;
        this.cellHeight=throttleY3;
        // Segment 0 is not shifted; every other body segment, group rect and active enemy moves by
        // the same delta, so world-relative positions are preserved.
        for(int i2=1;i2<this.length;i2++)
        {
            this.segments[i2].x+=this.cellWidth;
            this.segments[i2].y+=this.cellHeight;
        }
        for(int i2=0;i2<4;i2++)
        {
            for(int j2=0;j2<this.counts[i2];j2++)
            {
                this.groups[i2][j2].x+=this.cellWidth;
                this.groups[i2][j2].y+=this.cellHeight;
            }
        }
        // Walks a fixed 350 slots; active, enemyBounds must hold at least that many.
        for(int i2=0;i2<350;i2++)
        {
            if(!this.active[i2])
                continue;
            this.enemyBounds[i2].x+=this.cellWidth;
            this.enemyBounds[i2].y+=this.cellHeight;
        }
        this.focus.x+=this.cellWidth;
        this.focus.y+=this.cellHeight;
    }

    public void moveGroup(int index)
    {
        if(this.active2[index])
            return;
        // enemyHp[index] serves as the shift that sets this group's step length, in the same way
        // enemySpeed does for the snake.
        int shift=this.enemyHp[index];
        int centerX=groups[index][0].centerX();
        int centerY=groups[index][0].centerY();
        int newX=centerX+bulletX[index];
        int newY=centerY+bulletY[index];
        int dirX=bulletX[index];
        int dirY=bulletY[index];
        int potX=0;int potY=0;
        int mag=distance(centerX,centerY,newX,newY);
        if((centerX!=newX)||(centerY!=newY))
        {
            potX=(dirX<<shift)/mag;
            potY=(dirY<<shift)/mag;
        }
        // The same three-quarters boost as in scroll, applied per group.
        if(this.enemyFrozen[index])
        {
            // boost: add three quarters of the step, at least one unit
            int throttleX2=0;
            if((potX>=4)||(potX<=-4))
                throttleX2=potX>>2;
            int stepX=potX-throttleX2;
            if(stepX==0)
            {
                if(potX<0)
                    stepX=-1;
                else if(potX>0)
                    stepX=1;
            }
            potX+=stepX;
            throttleX2=0;
            if((potY>=4)||(potY<=-4))
                throttleX2=potY>>2;
            int stepY=potY-throttleX2;
            if(stepY==0)
            {
                if(potY<0)
                    stepY=-1;
                else if(potY>0)
                    stepY=1;
            }
            potY+=stepY;
        }
        groups[index][0].x+=potX;
        groups[index][0].y+=potY;
    }

    // Octagonal approximation of the distance between two points.
    public int distance(int x1,int y1,int xt,int yt)
    {
        int l;
        if((l=xt-x1)<0)
            l=-l;
        int l2;
        if((l2=yt-y1)<0)
            l2=-l2;
        // Octagonal estimate: larger delta plus half the smaller. Example dx=6, dy=8 gives
        // 6+8-3=11 against the exact 10; it never exceeds the exact distance by more than about
        // 12%.
        return l+l2-((l<=l2?l:l2)>>1);
    }

    public void followSegments(long deltaFrame)
    {
        if(this.paused2)
        {
            if(this.delayTimer>0)
            {
                // The countdown starts once, on the frame the timer first reaches zero or below.
                this.delayTimer-=deltaFrame;
                if(this.delayTimer<=0)
                {
                    startCountdown();
                }
            }
            return;
        }
        // Walks from the tail down so each segment copies its predecessor before that one moves.
        // The last extraLength segments stay in place while extraLength counts down, which lets
        // new segments grow out one per frame.
        for(int k1=length-1;k1>=1;k1--)
        {
            if(k1<length-extraLength)
            {
                segments[k1].x=segments[k1-1].x;
                segments[k1].y=segments[k1-1].y;
            }
            else
            {
                extraLength--;
                if(extraLength<0)
                    extraLength=0;
            }
        }
        // Then pulls each moving segment halfway toward its predecessor's center. The shift binds
        // after the subtraction, so the whole difference is halved.
        for(int k1=length-1;k1>=1;k1--){
            if(k1<length-extraLength){
                segments[k1].x+=segments[k1-1].centerX()-segments[k1].centerX()>>1;
                segments[k1].y+=segments[k1-1].centerY()-segments[k1].centerY()>>1;
            }
        }
    }
}
