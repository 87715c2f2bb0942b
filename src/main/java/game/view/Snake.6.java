package game.view;

import app.screen.ScreenCanvas;
import game.ParticlePool;
import game.Random;
import game.Rect;
import game.track.Painter;

public class Snake implements Screen {
	ScreenCanvas screen;
	Painter p;
	Painter smallp;
	ParticlePool pool;
	final byte Head_Up;
	final byte Head_Down;
	final byte Head_Left;
	final byte Head_Right;
	Rect[][] groups;
	int ammoMax;
	int height;
	int baseSpeed;
	int baseSize;
	int realMaxLength;
	int levelStep;
	int baseLevel;
	int[] cooldowns;
	int[] sizes;
	int[] counts;
	int[] enemyScore;
	int[] enemyPhase;
	int[] bulletSpeed;
	int[] enemyScore2;
	int[] enemyTarget;
	int[] enemyFocus;
	int[] enemyAge;
	int[] enemyRespawn;
	boolean countdownActive;
	boolean paused;
	boolean[] active2;
	boolean[] active3;
	boolean[] enemyFrozen;
	int centerX2;
	int centerY2;

	public void updateMovement(long dt) {
		int i, j;
		int tx = -1;
		int ty = -1;
		int limitOffsetX;
		int limitOffsetY;

		// how far a head may stray from the center depends on the screen size
		if (ScreenCanvas.screenWidth >= 480 && ScreenCanvas.screenHeight >= 640) {
			// The allowed offset is a fraction of ammoMax and height, and larger screens keep a
			// smaller one. For example, ammoMax 200 gives 150 at 480x640 or more, 175 at 360x640,
			// and 188 at 320x480. The smallest screens get the full value.
			limitOffsetX = ammoMax - (ammoMax >> 2);
			limitOffsetY = height - (height >> 2);
		} else if (ScreenCanvas.screenWidth >= 360 && ScreenCanvas.screenHeight >= 640) {
			limitOffsetX = ammoMax - (ammoMax >> 3);
			limitOffsetY = height - (height >> 3);
		} else if (ScreenCanvas.screenWidth >= 320 && ScreenCanvas.screenHeight >= 480) {
			limitOffsetX = ammoMax - (ammoMax >> 4);
			limitOffsetY = height - (height >> 4);
		} else if (ScreenCanvas.screenWidth >= 240 && ScreenCanvas.screenHeight >= 320) {
			limitOffsetX = ammoMax - (ammoMax >> 5);
			limitOffsetY = height - (height >> 5);
		} else {
			limitOffsetX = ammoMax;
			limitOffsetY = height;
		}

		// Only four units are updated; every per-unit array here is indexed 0..3. An active2 unit
		// only counts down enemyAge by dt and is re-created by initEnemy once the age reaches 0 or
		// below.
		for (j = 0; j < 4; j++) {
			if (active2[j]) {
				if (enemyAge[j] > 0) {
					enemyAge[j] -= dt;
					if (enemyAge[j] <= 0) {
						initEnemy(j, (j + 1) * baseLevel);
					}
				}
				continue;
			}

			// Each segment takes its predecessor's old position, walking tail to head so no
			// segment copies a value already overwritten this frame. The last bulletSpeed[j]
			// segments stay put, and each held-back row lowers bulletSpeed[j] by one, never below
			// 0, so a grown tail unfolds over later frames.
			for (int row = counts[j] - 1; row >= 1; row--) {
				if (row < counts[j] - bulletSpeed[j]) {
					groups[j][row].x = groups[j][row - 1].x;
					groups[j][row].y = groups[j][row - 1].y;
				} else {
					bulletSpeed[j]--;
					if (bulletSpeed[j] < 0) {
						bulletSpeed[j] = 0;
					}
				}
			}

			// Second pass pulls each moved segment half the gap toward its predecessor's center.
			// It must run after the copy pass, because it reads the positions that pass just
			// wrote.
			for (int row = counts[j] - 1; row >= 1; row--) {
				if (row < counts[j] - bulletSpeed[j]) {
					// The shift binds looser than the subtraction, so this adds (prevCenter -
					// center) / 2 rounded toward minus infinity. A gap of 7 moves 3; a gap of -7
					// moves -4.
					groups[j][row].x += groups[j][row - 1].getCenterX() - groups[j][row].getCenterX() >> 1;
					groups[j][row].y += groups[j][row - 1].getCenterY() - groups[j][row].getCenterY() >> 1;
				}
			}

			boolean withinEngage2 = true;

			// A head counts as out of range only when it is too far on an axis. enemyFocus records
			// which case (0 both axes, 1 X only, 2 Y only), so setEnemyTarget runs once when the
			// case changes, not on every frame.
			if (Math.abs(groups[j][0].getCenterX() - centerX2) > limitOffsetX) {
				if (Math.abs(groups[j][0].getCenterY() - centerY2) > limitOffsetY) {
					withinEngage2 = false;
					if (enemyFocus[j] != 0) {
						enemyFocus[j] = 0;
						// The target is the screen corner across from the head's quadrant relative
						// to the center. Exact equality on an axis falls through to corner (0,0).
						if (groups[j][0].getCenterX() < centerX2 && groups[j][0].getCenterY() < centerY2) {
							tx = ScreenCanvas.screenWidth;
							ty = ScreenCanvas.screenHeight;
						} else if (groups[j][0].getCenterX() < centerX2 && groups[j][0].getCenterY() > centerY2) {
							tx = ScreenCanvas.screenWidth;
							ty = 0;
						} else if (groups[j][0].getCenterX() > centerX2 && groups[j][0].getCenterY() < centerY2) {
							tx = 0;
							ty = ScreenCanvas.screenHeight;
						} else {
							tx = ty = 0;
						}
						setEnemyTarget(j, tx, ty);
					}
				} else {
					withinEngage2 = false;
					if (enemyFocus[j] != 1) {
						enemyFocus[j] = 1;
						if (groups[j][0].getCenterX() < centerX2) {
							tx = ScreenCanvas.screenWidth;
						} else {
							tx = 0;
						}

						if (groups[j][0].getCenterY() < centerY2) {
							if (groups[j][0].getCenterY() < 0) {
								ty = ScreenCanvas.screenHeight;
							} else {
								// A head above the center but still on screen aims at three
								// quarters of the height. Only a head above the top edge aims at
								// the full height.
								ty = ScreenCanvas.screenHeight - (ScreenCanvas.screenHeight >> 2);
							}
						} else {
							if (groups[j][0].getCenterY() > centerY2) {
								if (groups[j][0].getCenterY() > ScreenCanvas.screenHeight) {
									ty = 0;
								} else {
									ty = ScreenCanvas.screenHeight >> 2;
								}
							} else {
								ty = ScreenCanvas.screenHeight >> 1;
							}

						}
						setEnemyTarget(j, tx, ty);
					}
				}
			} else {
				if (Math.abs(groups[j][0].getCenterY() - centerY2) > limitOffsetY) {
					withinEngage2 = false;
					if (enemyFocus[j] != 2) {
						enemyFocus[j] = 2;

						if (groups[j][0].getCenterY() < centerY2) {
							ty = ScreenCanvas.screenHeight;
						} else {
							ty = 0;
						}

						if (groups[j][0].getCenterX() < centerX2) {
							if (groups[j][0].getCenterX() < 0) {
								tx = ScreenCanvas.screenWidth;
							} else {
								tx = ScreenCanvas.screenWidth - (ScreenCanvas.screenWidth >> 2);
							}
						} else {
							if (groups[j][0].getCenterX() > centerX2) {
								if (groups[j][0].getCenterX() > ScreenCanvas.screenWidth) {
									tx = 0;
								} else {
									tx = ScreenCanvas.screenWidth >> 2;
								}
							} else {
								tx = ScreenCanvas.screenWidth >> 1;
							}

						}
						setEnemyTarget(j, tx, ty);
					}
				} else {
					// -1 means in range, so the next time the head leaves range it always picks a
					// new target.
					enemyFocus[j] = -1;
				}
			}

			// Leaving range cancels any patrol target and resets the 2000 ms timer. It also sets a
			// random respawn delay of 1000 to 5999 ms and freezes the unit.
			if (!withinEngage2) {
				enemyRespawn[j] = 1000 + Random.nextInt(5000);
				enemyFrozen[j] = true;
				enemyTarget[j] = -1;
				enemyScore2[j] = 2000;
				active3[j] = false;
			}

			if (withinEngage2) {
				// One step is 1/16 of the screen on each axis, clamped to at least 1 so a tiny
				// screen still moves. For example, a 240x320 screen gives steps of 15 and 20.
				int cellWidth = 16;
				int intelStep = ScreenCanvas.screenWidth / cellWidth;
				if (intelStep < 1) {
					intelStep = 1;
				}

				int phase = ScreenCanvas.screenHeight / cellWidth;
				if (phase < 1) {
					phase = 1;
				}

				int flag = -1;

				// flag records which branch fired this frame: 0 hit the player unit, 1 hit another
				// live group, 2 timer running, 3 new patrol picked. Any collision resets the 2000
				// ms timer and turns active3 off.
				if (active3[j]) {
					// The player-hit test is skipped only while both paused and countdownActive
					// are true.
					if ((!paused || !countdownActive) && hitTestUnit(j)) {
						flag = 0;
						enemyScore2[j] = 2000;
						active3[j] = false;
					}

					if (flag == -1) {
						for (i = 0; i < 4; i++) {
							if (i != j && !active2[i] && hitTestGroup(j, i)) {
								flag = 1;
								enemyScore2[j] = 2000;
								active3[j] = false;
								break;
							}
						}
					}
				}

				if (flag == -1 && enemyScore2[j] > 0) {
					flag = 2;
					enemyScore2[j] -= dt;

					// active3 comes back on once 250 ms have passed since a reset to 2000.
					if (!active3[j] && enemyScore2[j] <= 1750) {
						active3[j] = true;
					}
				}

				// With the timer spent, a new route 0..7 starts with a 1-in-20 chance per frame,
				// and the timer is set to 1000.
				if (flag == -1 && enemyScore2[j] <= 0 && Random.nextInt(20) == 0) {
					flag = 3;
					enemyTarget[j] = Random.nextInt(8);
					enemyScore2[j] = 1000;
					active3[j] = false;
				}

				if (flag != -1) {
					// movement
					tx = -1;
					ty = -1;

					// enemyScore and enemyPhase act as the head's x and y here. Routes 0-3 lead to
					// the middle of the left, right, top and bottom edges. Routes 4-7 lead to the
					// corners (0,0), (0,H), (W,0) and (W,H). Each moves one step per frame along
					// the border and clamps to the screen.
					switch (enemyTarget[j]) {
					case 0:
						// Away from the target half, the head first moves straight to the top or
						// bottom edge, then walks along it.
						if (enemyScore[j] > ScreenCanvas.screenWidth >> 1) {
							if (enemyPhase[j] != 0 && enemyPhase[j] != ScreenCanvas.screenHeight) {
								tx = enemyScore[j];

								if (enemyPhase[j] < ScreenCanvas.screenHeight >> 1) {
									ty = enemyPhase[j] - phase;
								} else {
									ty = enemyPhase[j] + phase;
								}

							} else {
								tx = enemyScore[j] - intelStep;
								ty = enemyPhase[j];
							}
						} else {
							if (enemyScore[j] != 0) {
								tx = enemyScore[j] - intelStep;
								ty = enemyPhase[j];
							} else {
								tx = enemyScore[j];
								if (enemyPhase[j] < ScreenCanvas.screenHeight >> 1) {
									ty = enemyPhase[j] + phase;
									// On the final edge, y is clamped at the midline so the head
									// stops exactly there and the target-reached check can match.
									if (ty > ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								} else {
									ty = enemyPhase[j] - phase;
									if (ty < ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								}

							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == 0 && ty == ScreenCanvas.screenHeight >> 1) {
							enemyScore2[j] = 0;
							active3[j] = true;
							enemyTarget[j] = -1;
						}
						break;
					case 1:
						if (enemyScore[j] < ScreenCanvas.screenWidth >> 1) {
							if (enemyPhase[j] != 0 && enemyPhase[j] != ScreenCanvas.screenHeight) {
								tx = enemyScore[j];

								if (enemyPhase[j] < ScreenCanvas.screenHeight >> 1) {
									ty = enemyPhase[j] - phase;
								} else {
									ty = enemyPhase[j] + phase;
								}

							} else {
								tx = enemyScore[j] + intelStep;
								ty = enemyPhase[j];
							}
						} else {
							if (enemyScore[j] != ScreenCanvas.screenWidth) {
								tx = enemyScore[j] + intelStep;
								ty = enemyPhase[j];
							} else {
								tx = enemyScore[j];
								if (enemyPhase[j] < ScreenCanvas.screenHeight >> 1) {
									ty = enemyPhase[j] + phase;
									if (ty > ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								} else {
									ty = enemyPhase[j] - phase;
									if (ty < ScreenCanvas.screenHeight >> 1) {
										ty = ScreenCanvas.screenHeight >> 1;
									}
								}

							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth && ty == ScreenCanvas.screenHeight >> 1) {
							enemyScore2[j] = 0;
							active3[j] = true;
							enemyTarget[j] = -1;
						}
						break;
					case 2:
						if (enemyPhase[j] > ScreenCanvas.screenHeight >> 1) {
							if (enemyScore[j] != 0 && enemyScore[j] != ScreenCanvas.screenWidth) {
								if (enemyScore[j] < ScreenCanvas.screenWidth >> 1) {
									tx = enemyScore[j] - intelStep;
								} else {
									tx = enemyScore[j] + intelStep;
								}
								ty = enemyPhase[j];

							} else {
								tx = enemyScore[j];
								ty = enemyPhase[j] - phase;
							}
						} else {
							if (enemyPhase[j] != 0) {
								tx = enemyScore[j];
								ty = enemyPhase[j] - phase;
							} else {
								if (enemyScore[j] < ScreenCanvas.screenWidth >> 1) {
									tx = enemyScore[j] + intelStep;
									if (tx > ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								} else {
									tx = enemyScore[j] - intelStep;
									if (tx < ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								}
								ty = enemyPhase[j];
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth >> 1 && ty == 0) {
							enemyScore2[j] = 0;
							active3[j] = true;
							enemyTarget[j] = -1;
						}
						break;
					case 3:
						if (enemyPhase[j] < ScreenCanvas.screenHeight >> 1) {
							if (enemyScore[j] != 0 && enemyScore[j] != ScreenCanvas.screenWidth) {
								if (enemyScore[j] < ScreenCanvas.screenWidth >> 1) {
									tx = enemyScore[j] - intelStep;
								} else {
									tx = enemyScore[j] + intelStep;
								}
								ty = enemyPhase[j];

							} else {
								tx = enemyScore[j];
								ty = enemyPhase[j] + phase;
							}
						} else {
							if (enemyPhase[j] != ScreenCanvas.screenHeight) {
								tx = enemyScore[j];
								ty = enemyPhase[j] + phase;
							} else {
								if (enemyScore[j] < ScreenCanvas.screenWidth >> 1) {
									tx = enemyScore[j] + intelStep;
									if (tx > ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								} else {
									tx = enemyScore[j] - intelStep;
									if (tx < ScreenCanvas.screenWidth >> 1) {
										tx = ScreenCanvas.screenWidth >> 1;
									}
								}
								ty = enemyPhase[j];
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth >> 1 && ty == ScreenCanvas.screenHeight) {
							enemyScore2[j] = 0;
							active3[j] = true;
							enemyTarget[j] = -1;
						}
						break;
					case 4:
						if (enemyScore[j] >= ScreenCanvas.screenWidth && enemyPhase[j] <= ScreenCanvas.screenHeight) {
							if (enemyPhase[j] != 0) {
								tx = enemyScore[j];
								ty = enemyPhase[j] - phase;
							} else {
								tx = enemyScore[j] - intelStep;
								ty = enemyPhase[j];
							}

						} else if (enemyScore[j] <= ScreenCanvas.screenWidth && enemyPhase[j] >= ScreenCanvas.screenHeight) {
							if (enemyScore[j] != 0) {
								tx = enemyScore[j] - intelStep;
								ty = enemyPhase[j];
							} else {
								tx = enemyScore[j];
								ty = enemyPhase[j] - phase;
							}
						} else {
							if (enemyScore[j] != 0) {
								tx = enemyScore[j] - intelStep;
								ty = enemyPhase[j];
							} else {
								if (enemyPhase[j] != 0) {
									tx = enemyScore[j];
									ty = enemyPhase[j] - phase;
								} else {
									tx = enemyScore[j];
									ty = enemyPhase[j];
								}

							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == 0 && ty == 0) {
							enemyScore2[j] = 0;
							active3[j] = true;
							enemyTarget[j] = -1;
						}
						break;
					case 5:
						if (enemyScore[j] >= ScreenCanvas.screenWidth && enemyPhase[j] >= 0) {
							if (enemyPhase[j] != ScreenCanvas.screenHeight) {
								tx = enemyScore[j];
								ty = enemyPhase[j] + phase;
							} else {
								tx = enemyScore[j] - intelStep;
								ty = enemyPhase[j];
							}
						} else if (enemyScore[j] <= ScreenCanvas.screenWidth && enemyPhase[j] <= 0) {
							if (enemyScore[j] != 0) {
								tx = enemyScore[j] - intelStep;
								ty = enemyPhase[j];
							} else {
								tx = enemyScore[j];
								ty = enemyPhase[j] + phase;
							}
						} else {
							if (enemyScore[j] != 0) {
								tx = enemyScore[j] - intelStep;
								ty = enemyPhase[j];
							} else {
								if (enemyPhase[j] != ScreenCanvas.screenHeight) {
									tx = enemyScore[j];
									ty = enemyPhase[j] + phase;
								} else {
									tx = enemyScore[j];
									ty = enemyPhase[j];
								}
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == 0 && ty == ScreenCanvas.screenHeight) {
							enemyScore2[j] = 0;
							active3[j] = true;
							enemyTarget[j] = -1;
						}
						break;
					case 6:
						if (enemyScore[j] <= 0 && enemyPhase[j] <= ScreenCanvas.screenHeight) {
							if (enemyPhase[j] != 0) {
								tx = enemyScore[j];
								ty = enemyPhase[j] - phase;
							} else {
								tx = enemyScore[j] + intelStep;
								ty = enemyPhase[j];
							}

						} else if (enemyScore[j] >= 0 && enemyPhase[j] >= ScreenCanvas.screenHeight) {
							if (enemyScore[j] != ScreenCanvas.screenWidth) {
								tx = enemyScore[j] + intelStep;
								ty = enemyPhase[j];
							} else {
								tx = enemyScore[j];
								ty = enemyPhase[j] - phase;
							}
						} else {
							if (enemyScore[j] != ScreenCanvas.screenWidth) {
								tx = enemyScore[j] + intelStep;
								ty = enemyPhase[j];
							} else {
								if (enemyPhase[j] != 0) {
									tx = enemyScore[j];
									ty = enemyPhase[j] - phase;
								} else {
									tx = enemyScore[j];
									ty = enemyPhase[j];
								}
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth && ty == 0) {
							enemyScore2[j] = 0;
							active3[j] = true;
							enemyTarget[j] = -1;
						}
						break;
					case 7:
						if (enemyScore[j] <= 0 && enemyPhase[j] >= 0) {
							if (enemyPhase[j] != ScreenCanvas.screenHeight) {
								tx = enemyScore[j];
								ty = enemyPhase[j] + phase;
							} else {
								tx = enemyScore[j] + intelStep;
								ty = enemyPhase[j];
							}

						} else if (enemyScore[j] >= 0 && enemyPhase[j] <= 0) {
							if (enemyScore[j] != ScreenCanvas.screenWidth) {
								tx = enemyScore[j] + intelStep;
								ty = enemyPhase[j];
							} else {
								tx = enemyScore[j];
								ty = enemyPhase[j] + phase;
							}
						} else {
							if (enemyScore[j] != ScreenCanvas.screenWidth) {
								tx = enemyScore[j] + intelStep;
								ty = enemyPhase[j];
							} else {
								if (enemyPhase[j] != ScreenCanvas.screenHeight) {
									tx = enemyScore[j];
									ty = enemyPhase[j] + phase;
								} else {
									tx = enemyScore[j];
									ty = enemyPhase[j];
								}
							}
						}

						// boundary check
						if (tx < 0) {
							tx = 0;
						} else if (tx > ScreenCanvas.screenWidth) {
							tx = ScreenCanvas.screenWidth;
						}

						if (ty < 0) {
							ty = 0;
						} else if (ty > ScreenCanvas.screenHeight) {
							ty = ScreenCanvas.screenHeight;
						}

						// target reached
						if (tx == ScreenCanvas.screenWidth && ty == ScreenCanvas.screenHeight) {
							enemyScore2[j] = 0;
							active3[j] = true;
							enemyTarget[j] = -1;
						}
						break;
					default:
						break;
					}

					// The default case leaves both at -1, so no target is sent.
					if (tx != -1 || ty != -1) {
						setEnemyTarget(j, tx, ty);
					}

					// A spent timer also drops the route, even if the destination was not reached.
					if (enemyScore2[j] <= 0) {
						enemyTarget[j] = -1; // stop moving to the destination
						if (!active3[j]) {
							active3[j] = true;
						}
					}
				}
			}

			updateLayout(j);
		}
	}

	/**
	 * Recomputes the size level of group oldIdx from its length and resizes its segments around
	 * their own centers.
	 */
	public void updateLayout(int oldIdx) {
		// Guards the divisions below against a zero levelStep.
		if (levelStep == 0) {
			levelStep = 10;
		}

		int oldv = cooldowns[oldIdx];

		// the size level follows how far the length is from realMaxLength
		if (counts[oldIdx] == realMaxLength) {
			cooldowns[oldIdx] = 5;
		} else if (counts[oldIdx] < realMaxLength) {
			int elapse = (realMaxLength - counts[oldIdx]) / levelStep;
			cooldowns[oldIdx] = 5 - elapse >= 0 ? 5 - elapse : 0;
		} else if (counts[oldIdx] > realMaxLength) {
			int elapse = (counts[oldIdx] - realMaxLength) / (levelStep + (levelStep >> 1));
			cooldowns[oldIdx] = 5 + elapse;
		}

		// Each level away from baseSpeed changes the size by baseSize/8, at least 1. For example,
		// baseSize 16 gives steps of 2.
		int decrease = baseSize / 8;
		if (decrease < 1) {
			decrease = 1;
		}

		int increase = baseSize / 8;
		if (increase < 1) {
			increase = 1;
		}

		int size = 0;

		if (cooldowns[oldIdx] == baseSpeed) {
			size = baseSize;
		} else if (cooldowns[oldIdx] < baseSpeed) {
			size = baseSize - (baseSpeed - cooldowns[oldIdx]) * decrease;
		} else if (cooldowns[oldIdx] > baseSpeed) {
			size = baseSize + (cooldowns[oldIdx] - baseSpeed) * increase;
		}

		// Size never drops below 2 pixels.
		if (size < 2) {
			size = 2;
		}

		int centerX, centerY;
		int row;

		// A changed level resizes every segment. Otherwise only segments whose size differs from
		// the head's are fixed, such as new tail pieces. The head itself is never fixed in that
		// branch, since it always matches its own width.
		if (cooldowns[oldIdx] != oldv) {
			sizes[oldIdx] = size;
			for (row = 0; row < counts[oldIdx]; row++) {
				centerX = groups[oldIdx][row].getCenterX();
				centerY = groups[oldIdx][row].getCenterY();
				groups[oldIdx][row].x = centerX - (size >> 1);
				groups[oldIdx][row].y = centerY - (size >> 1);
				groups[oldIdx][row].width = size;
				groups[oldIdx][row].height = size;
			}
		} else {
			for (row = 0; row < counts[oldIdx]; row++) {
				if (groups[oldIdx][row].width != groups[oldIdx][0].width || groups[oldIdx][row].height != groups[oldIdx][0].height) {
					centerX = groups[oldIdx][row].getCenterX();
					centerY = groups[oldIdx][row].getCenterY();
					groups[oldIdx][row].x = centerX - (size >> 1);
					groups[oldIdx][row].y = centerY - (size >> 1);
					groups[oldIdx][row].width = size;
					groups[oldIdx][row].height = size;
				}
			}
		}

	}

}
