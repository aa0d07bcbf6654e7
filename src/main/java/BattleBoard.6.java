import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class BattleBoard extends HelpText {
   public int screenWidth;
   public int screenHeight;
   public int mapDepth;
   public byte phase2;
   public int counter;
   public static final byte[][] frameSequences = new byte[][]{{0, 1}, {2, 3, 4}, {0, 1}, {5}};
   public static final int[] palette = new int[]{10526880, 26054, 15204434, 39473, 16754};
   public int blockOffset;
   public int lastKey;
   public AnimatedUnit camera;
   public AnimatedUnit bottomBar;
   public AnimatedUnit activeSprite;
   public int cursorCol;
   public int cursorRow;
   public byte[][] mapData;
   public byte phase;
   public long clock;
   public int stage;
   public Unit selectedUnit;
   public byte[][] moveBuffer;
   public boolean attackPending;
   public boolean animating;
   public boolean aiTurn;
   public Vector unitList;
   public Vector eventList;
   public int attackConfirmed;
   public long elapsedTime;
   public byte playerCount;
   public byte[] indexMap;
   public byte[] colorIndices;
   public byte[] teamOf;
   public byte currentPlayer;
   public short mapSeed;
   public Unit[] leaders;
   public Unit[][] unitGrid;
   public int[] unitCounts;
   public int[] cameraPos;
   public byte[][] leaderPositions;
   public byte[] autoPlay2;
   public MenuWidget mainWindow;
   public Vector effectList;
   public Unit attacker;
   public boolean attackFlag;
   public long attackStageTime;
   public boolean needsRedraw;
   public int gridSize;
   public byte[][] spawnPoints;
   public byte[][] keyPoints;
   public AnimatedUnit hudSprite;
   public int delay2;
   public AnimatedUnit arrowIconSprite;
   public boolean dirty;
   public Unit cursorUnit;
   public int cheatSeed;
   public int cheatCount;
   public int bottomGap;
   public int aiRound;
   public static final byte[] unitPriority = new byte[]{0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3};
   public byte aiState;
   public int bestX;
   public int bestY;
   public Unit attackTarget2;
   public Unit bestHelper;
   public Unit fallbackUnit;
   public int moveStage;
   public long dateTime;
   public Unit[] armyList;
   public Unit[] fleetList;
   public byte[] cellFlags;
   public int[] cellScores;
   public int arenaRow;
   public int comboTimer;
   public int comboLimit;
   public Vector moveQueue;
   public boolean confirmed;

   private void drawUnitComparison(Graphics graphics, Unit first, Unit second, int top) {
      int barHeight = this.bottomGap - 2;
      graphics.setColor(5779975);
      graphics.fillRect(0, top, this.screenWidth, barHeight);
      graphics.setColor(0);
      graphics.fillRect(0, barHeight + top, this.screenWidth, 2);
      int x = 0;
      int rowHeight;
      int iconY = (rowHeight = barHeight / 2) + top;

      for(int column = 0; column < 3; ++column) {
         this.hudSprite.paintFrame(graphics, column, x + 1, iconY, 6);
         int cellX = x + (this.hudSprite.cellWidth + 2);
         int cellY = top + 1;
         int cellWidth;
         if (column == 0) {
            if (this.width <= 120) {
               cellWidth = 54;
            } else if (this.width <= 132) {
               cellWidth = 56;
            } else {
               cellWidth = 61 * this.screenWidth / 176;
            }
         } else if (column == 1) {
            if (this.width <= 120) {
               cellWidth = 25;
            } else if (this.width <= 132) {
               cellWidth = 28;
            } else {
               cellWidth = 47 * this.screenWidth / 176;
            }
         } else {
            cellWidth = this.screenWidth - cellX;
         }

         for(int row = 0; row < 2; ++row) {
            Unit unit;
            Unit opponent;
            if (row == 0) {
               unit = first;
               opponent = second;
            } else {
               unit = second;
               opponent = first;
            }

            int cellHeight = barHeight / 2 - 2;
            graphics.setColor(1312768);
            graphics.fillRect(cellX, cellY, cellWidth, cellHeight);
            int textX = cellX + 1;
            if (column == 0 || this.width > 132) {
               graphics.setColor(palette[this.colorIndices[unit.team]]);
               graphics.fillRect(textX, cellY + 1, 3, cellHeight - 2);
               textX += 4;
            }

            int bonus = 0;
            String text;
            if (column == 0) {
               // the second unit only shows attack values if it can strike back
               if (row == 0 || second.canMeleeAttack(first.gridX, first.gridY)) {
                  bonus = unit.getAttackBonus(opponent);
                  String attackText = "" + (unit.attackStat + bonus);
                  text = attackText + "-" + (unit.defense + bonus);
               } else {
                  text = "0-0";
               }
            } else if (column == 1) {
               bonus = unit.getDefenseBonus(opponent);
               text = "" + (unit.agility + bonus);
            } else {
               text = "" + unit.level;
            }

            GameCanvas.drawGlyphs(graphics, text, textX, cellY + 1, 0);
            if (bonus > 0) {
               this.arrowIconSprite.paintFrame(graphics, 0, textX + 1 + GameCanvas.stringWidth2((byte)0, text), cellY + cellHeight / 2, 6);
            } else if (bonus < 0) {
               this.arrowIconSprite.paintFrame(graphics, 1, textX + 1 + GameCanvas.stringWidth2((byte)0, text), cellY + cellHeight / 2, 6);
            }

            cellY += rowHeight;
         }

         x = cellX + cellWidth;
      }

   }

   public final void drawStatusIcon(Graphics graphics, int align, int frame, int y) {
      int x = 0;
      int anchor = 0;
      if (align == 1024) {
         anchor = 36;
      } else if (align == 2048) {
         x = this.width;
         anchor = 40;
      }

      this.bottomBar.paintFrame(graphics, frame, x, y, anchor);
   }

   public final Unit findUnitAt(int x, int y, byte mode) {
      Unit found = null;
      int size = this.unitList.size();

      for(int index = 0; index < size; ++index) {
         Unit unit;
         int unitX;
         int unitY;
         if ((unit = (Unit)this.unitList.elementAt(index)).state2 == 1) {
            unitX = unit.targetX;
            unitY = unit.targetY;
         } else {
            unitX = unit.gridX;
            unitY = unit.gridY;
         }

         if (x == unitX && y == unitY) {
            if (mode == 0) {
               if (unit.state2 != 3) {
                  found = unit;
                  break;
               }
            } else if (mode == 1 && unit.state2 == 3) {
               found = unit;
               break;
            }
         }
      }

      return found;
   }

   public final byte getTileType(int x, int y) {
      return this.terrainTypes[this.mapData[x][y]];
   }

   private void resetTurnState() {
      this.attackConfirmed = 0;
      this.delay2 = 0;
      this.phase = 8;
      this.elapsedTime = this.clock;
   }

   private void startTurn() {
      this.leaderPositions[this.currentPlayer][0] = (byte)this.cursorCol;
      this.leaderPositions[this.currentPlayer][1] = (byte)this.cursorRow;
      ++this.mapSeed;
      this.currentPlayer = (byte)((this.currentPlayer + 1) % this.playerCount);

      Unit unit;
      for(int index = this.unitList.size() - 1; index >= 0; --index) {
         if ((unit = (Unit)this.unitList.elementAt(index)).state2 == 3) {
            if (unit.type != 9 && --unit.reserved <= 0) {
               unit.remove();
            }
         } else {
            unit.state2 = 0;
            if ((unit.statusFlags & 1) != 0 && unit.stunnedBy == this.currentPlayer) {
               unit.removeStatus(1);
            }

            if (unit.team == this.currentPlayer) {
               unit.removeStatus(2);
            }

            unit.spare = 0;
         }
      }

      this.aiRound = 0;

      // owned buildings pay income at the start of the turn
      for(int x = 0; x < this.mapData.length; ++x) {
         for(int y = 0; y < this.mapData[x].length; ++y) {
            if (this.isOwnedBySide(x, y, this.currentPlayer)) {
               if (this.getTileType(x, y) == 8) {
                  this.aiRound += 30;
               } else if (this.getTileType(x, y) == 9) {
                  this.aiRound += 50;
               }
            }
         }
      }

      this.cameraPos[this.currentPlayer] += this.aiRound;

      for(int index = 0; index < this.spawnPoints.length; ++index) {
         this.cellScores[index] = 0;
      }

      if (this.autoPlay2[this.currentPlayer] == 1) {
         this.selectTile(this.leaderPositions[this.currentPlayer][0], this.leaderPositions[this.currentPlayer][1]);
      }

      this.needsRedraw = true;
      this.dirty = true;
      if (this.autoPlay2[this.currentPlayer] == 0) {
         this.sortUnitsByPriority();
      } else {
         Unit.speed = Unit.defaultSpeed;
      }

      // skip sides that have neither units nor key points left
      if (this.countUnits(-1, 0, this.currentPlayer) <= 0 && this.countKeyPointsOwned(this.currentPlayer) == 0) {
         this.startTurn();
      }

   }

   private boolean isCapturable(Unit unit) {
      return unit.type == 0 && this.getTileType(unit.gridX, unit.gridY) == 7 && this.mapData[unit.gridX][unit.gridY] < this.blockOffset;
   }

   private boolean isCaptureTarget(Unit unit) {
      return unit.type > 2 && (this.getTileType(unit.gridX, unit.gridY) == 9 || this.getTileType(unit.gridX, unit.gridY) == 8) && !this.isOwnedBy(unit.gridX, unit.gridY, this.teamOf[unit.team]);
   }

   private void setTile(byte tile, int x, int y) {
      this.mapData[x][y] = tile;
   }

   private void upgradeTile(int x, int y, int owner) {
      if (this.mapData[x][y] >= this.blockOffset) {
         this.setTile((byte)(this.blockOffset + owner * 2 + (this.mapData[x][y] - this.blockOffset) % 2), x, y);
      }

   }

   private int getTileOwner(int x, int y) {
      return this.getOwnerFrom(x, y, this.mapData);
   }

   private int getOwnerFrom(int x, int y, byte[][] map) {
      return map[x][y] >= this.blockOffset ? (map[x][y] - this.blockOffset) / 2 : -1;
   }

   private int mapIndex(int owner) {
      return owner != -1 && owner != 0 ? this.indexMap[owner] : -1;
   }

   public final boolean isOwnedBy(int x, int y, int team) {
      int player;
      if ((player = this.mapIndex(this.getTileOwner(x, y))) > -1) {
         return team == this.teamOf[player];
      } else {
         return false;
      }
   }

   private boolean isOwnedBySide(int x, int y, int player) {
      return this.getTileOwner(x, y) == this.colorIndices[player];
   }

   private int countKeyPointsOwned(int player) {
      int count = 0;

      for(int index = 0; index < this.arenaRow; ++index) {
         if (this.isOwnedBySide(this.keyPoints[index][0], this.keyPoints[index][1], player)) {
            ++count;
         }
      }

      return count;
   }

   private int countUnits(int type, int state, byte player) {
      int count = 0;
      int size = this.unitList.size();

      for(int index = 0; index < size; ++index) {
         Unit unit = (Unit)this.unitList.elementAt(index);
         if ((type == -1 || unit.type == type) && (state == -1 && unit.state2 != 3 || state == unit.state2) && (player == -1 || unit.team == player)) {
            ++count;
         }
      }

      return count;
   }

   private Unit[] getUnits(int type, int state, byte player) {
      Vector matches = new Vector();
      int size = this.unitList.size();

      for(int index = 0; index < size; ++index) {
         Unit unit = (Unit)this.unitList.elementAt(index);
         if ((type == -1 || unit.type == type) && (state == -1 && unit.state2 != 3 || state == unit.state2) && (player == -1 || unit.team == player)) {
            matches.addElement(unit);
         }
      }

      Unit[] result = new Unit[matches.size()];
      matches.copyInto(result);
      return result;
   }

   private static void drawRotatingBar(Graphics graphics, int progress, int total, int orientation, Sprite sprite, int x, int y, int wavePhase) {
      int size;
      int depth;
      if (orientation == 0) {
         size = sprite.width;
         depth = sprite.height;
      } else {
         size = sprite.height;
         depth = sprite.width;
      }

      int halfSize = size / 2;
      int lines = depth;
      int visible = size * progress / total;
      int amplitude = size * (total - progress) / (total * 4);
      int angle = 360 * progress / total;
      int step = 360 * wavePhase / lines;

      // draw the sprite line by line, each line shifted along a sine wave
      for(int line = 0; line < lines; ++line) {
         int offset = amplitude * HelpText.getSin(angle) >> 10;
         if (orientation == 0) {
            graphics.setClip(x + halfSize - (visible >> 1) + offset, y + line, visible, 1);
            sprite.draw(graphics, x + offset, y);
         } else {
            graphics.setClip(x + line, y + halfSize - visible / 2 + offset, 1, visible);
            sprite.draw(graphics, x, y + offset);
         }

         angle += step;
      }

   }

   public static void drawFadeStripes(Graphics graphics, int color, int progress, int total, int direction, int sides, int x, int y, int areaWidth, int areaHeight) {
      int stripeWidth = areaWidth >> 3;
      ++stripeWidth;
      int fadeLength = total - 7;

      for(int stripe = 0; stripe < 8; ++stripe) {
         int stripeProgress = progress - stripe;
         if (stripeProgress < 0) {
            stripeProgress = 0;
         }

         int fill;
         if (stripeProgress >= fadeLength) {
            fill = stripeWidth;
         } else {
            fill = stripeWidth * stripeProgress / fadeLength;
         }

         int argb;
         int offset;
         if (direction == 1) {
            offset = stripe * stripeWidth + fill;
            fill = stripeWidth - fill;
         } else {
            offset = stripe * stripeWidth;
         }

         stripeProgress = 255 * fill / stripeWidth;
         argb = stripeProgress << 24 | color;
         GameCanvas.setColor(graphics, argb);
         if (sides == 0) {
            graphics.fillRect(x + offset, y, fill, areaHeight);
         } else {
            graphics.fillRect(x + offset, y, fill, areaHeight);
            graphics.fillRect(x, y + offset, areaWidth, fill);
         }
      }

   }

   private boolean canSpawnUnit(byte type, int x, int y) {
      if (this.mapDepth > this.countUnits(-1, -1, this.currentPlayer) - this.countUnits(10, -1, this.currentPlayer) && type <= this.gridSize && Unit.costs[type] <= this.cameraPos[this.currentPlayer] && Unit.costs[type] > 0) {
         this.fillGrid(this.moveBuffer, 0);
         return Unit.floodFill(this.moveBuffer, x, y, Unit.movePoints[type], -1, type, this.currentPlayer, true);
      } else {
         return false;
      }
   }

   private boolean canSpawnUnitOfType(Unit unit, int x, int y) {
      if (this.mapDepth > this.countUnits(-1, -1, this.currentPlayer) - this.countUnits(10, -1, this.currentPlayer) && (unit.type <= this.gridSize || unit.type == 6) && unit.cost <= this.cameraPos[this.currentPlayer]) {
         this.fillGrid(this.moveBuffer, 0);
         return Unit.floodFill(this.moveBuffer, x, y, Unit.movePoints[unit.type], -1, unit.type, this.currentPlayer, true);
      } else {
         return false;
      }
   }

   private void sortUnitsByPriority() {
      Unit[] units = this.getUnits(-1, 0, this.currentPlayer);
      this.moveQueue = new Vector(units.length);

      // insertion sort by priority, then by remaining health
      for(int index = 0; index < units.length; ++index) {
         int position;
         for(position = 0; position < index; ++position) {
            Unit queued = (Unit)this.moveQueue.elementAt(position);
            byte queuedPriority = unitPriority[queued.type];
            byte priority;
            if ((priority = unitPriority[units[index].type]) < queuedPriority || priority == queuedPriority && units[index].health < queued.health) {
               this.moveQueue.insertElementAt(units[index], position);
               break;
            }
         }

         if (position == index) {
            this.moveQueue.addElement(units[index]);
         }
      }

      this.fleetList = new Unit[this.spawnPoints.length];
      this.cellFlags = new byte[this.spawnPoints.length];
      Unit.speed = Unit.labelOffsetY;
      this.moveStage = 0;
      this.aiState = 0;
   }

   private void updateState() throws Exception {
      if (this.aiState == 4) {
         if (this.attackTarget2 == null && this.bestHelper == null) {
            if (this.isCaptureTarget(this.selectedUnit)) {
               int tileIndex = this.findTileIndex(this.selectedUnit.gridX, this.selectedUnit.gridY);
               if (this.comboLimit != -1 && this.comboLimit != tileIndex) {
                  this.fleetList[this.comboLimit] = this.fleetList[tileIndex];
                  this.fleetList[tileIndex] = this.selectedUnit;
               }

               this.upgradeTile(this.selectedUnit.gridX, this.selectedUnit.gridY, this.colorIndices[this.selectedUnit.team]);
               HelpText.game.showMenu(createButton((String)null, "\u88ab\u5360\u9886!", this.screenHeight, 1000));
               this.phase = 9;
               this.elapsedTime = this.clock;
            } else if (!this.isCapturable(this.selectedUnit)) {
               this.phase = 0;
            }

            this.selectedUnit.retreat();
            this.selectedUnit = null;
            this.aiState = 0;
         } else {
            this.aiState = 5;
            this.selectedUnit.markAttackRange(this.moveBuffer, this.selectedUnit.gridX, this.selectedUnit.gridY);
            this.animating = true;
            this.attackPending = true;
            this.dateTime = this.clock;
            if (this.attackTarget2 != null) {
               this.camera.setOrder(frameSequences[1]);
               this.selectTile(this.attackTarget2.gridX, this.attackTarget2.gridY);
            } else if (this.bestHelper != null) {
               this.selectTile(this.bestHelper.gridX, this.bestHelper.gridY);
            }
         }

         this.aiTurn = true;
      } else {
         if (this.aiState == 5) {
            if (this.clock - this.dateTime >= 500L) {
               if (this.attackTarget2 != null) {
                  this.resolveAction(this.selectedUnit, this.attackTarget2);
               } else if (this.bestHelper != null) {
                  this.playHitEffect(this.bestHelper, this.currentPlayer);
                  this.bestHelper = null;
                  this.aiState = 7;
                  this.selectedUnit.retreat();
               }

               this.attackPending = false;
               this.animating = false;
            }
         } else if (this.aiState == 7) {
            if (this.attacker == null) {
               this.aiState = 0;
               this.phase = 0;
            }
         } else if (this.aiState == 6) {
            if (this.clock - this.dateTime >= 1000L) {
               this.attackTarget2 = null;
               this.aiState = 0;
               this.phase = 0;
            }
         } else {
            if (this.aiState == 2) {
               return;
            }

            if (this.aiState == 3) {
               // scripted leader move: wait for the camera, then walk to the chosen tile
               if (this.moveStage == 0) {
                  if (this.isCameraAtPixel(this.selectedUnit.pixelX + 12, this.selectedUnit.pixelY + 12)) {
                     if (this.phase2 == 0 && this.stage == 7 && this.selectedUnit == this.leaders[1]) {
                        this.cursorUnit = null;
                        Unit[] candidates;
                        if ((candidates = this.getUnits(-1, -1, (byte)0)).length > 0) {
                           this.selectUnit(candidates[GameCanvas.randomBelow(candidates.length)]);
                        }

                        this.aiState = 4;
                        return;
                     }

                     this.moveStage = 1;
                     this.dateTime = this.clock;
                  }
               } else if (this.moveStage == 1) {
                  if (this.clock - this.dateTime >= 100L) {
                     this.attackPending = true;
                     this.animating = false;
                     this.moveStage = 2;
                     this.phase = 1;
                     this.dateTime = this.clock;
                  }
               } else if (this.moveStage == 2) {
                  if (this.clock - this.dateTime >= 200L) {
                     this.cursorCol = this.bestX;
                     this.cursorRow = this.bestY;
                     this.camera.setOffset(this.bestX * 24, this.bestY * 24);
                     this.eventList = this.selectedUnit.buildPath(this.selectedUnit.gridX, this.selectedUnit.gridY, this.cursorCol, this.cursorRow);
                     this.moveStage = 3;
                     this.dateTime = this.clock;
                  }
               } else if (this.moveStage == 3 && this.clock - this.dateTime >= 200L) {
                  this.eventList = null;
                  this.selectedUnit.moveTo(this.bestX, this.bestY, true);
                  this.aiState = 2;
                  this.moveStage = 0;
                  this.phase = 2;
               }
            } else if (this.moveQueue.size() == 0) {
               // all units moved: pick the base closest to the enemy and recruit there
               Unit recruited = null;
               int ownedBases = 0;
               byte baseY = 0;
               byte baseX = 0;
               int bestDistance = 6666;

               for(int index = 0; index < this.spawnPoints.length; ++index) {
                  byte pointX = this.spawnPoints[index][0];
                  byte pointY = this.spawnPoints[index][1];
                  if (this.getTileType(pointX, pointY) == 9 && this.isOwnedBySide(pointX, pointY, this.currentPlayer)) {
                     if (ownedBases == 0) {
                        baseX = pointX;
                        baseY = pointY;
                     }

                     ++ownedBases;
                     int enemies = 0;

                     int distance;
                     for(int unitIndex = this.unitList.size() - 1; unitIndex >= 0; --unitIndex) {
                        Unit other;
                        if (this.teamOf[(other = (Unit)this.unitList.elementAt(unitIndex)).team] != this.teamOf[this.currentPlayer] && other.hasStatus((short)16)) {
                           if ((distance = Math.abs(other.gridX - pointX) + Math.abs(other.gridY - pointY)) < bestDistance) {
                              bestDistance = distance;
                              baseX = pointX;
                              baseY = pointY;
                           }

                           ++enemies;
                        }
                     }

                     if (enemies == 0) {
                        for(int otherIndex = 0; otherIndex < this.spawnPoints.length; ++otherIndex) {
                           byte otherX = this.spawnPoints[otherIndex][0];
                           byte otherY = this.spawnPoints[otherIndex][1];
                           if (this.getTileType(otherX, otherY) == 9 && !this.isOwnedBySide(otherX, otherY, this.currentPlayer) && (distance = Math.abs(otherX - pointX) + Math.abs(otherY - pointY)) < bestDistance) {
                              bestDistance = distance;
                              baseX = pointX;
                              baseY = pointY;
                           }
                        }
                     }
                  }
               }

               if (ownedBases > 0) {
                  for(int slot = 0; slot < this.unitCounts[this.currentPlayer]; ++slot) {
                     if (this.unitGrid[this.currentPlayer][slot] != null && this.unitGrid[this.currentPlayer][slot].state2 == 3 && this.canSpawnUnitOfType(this.unitGrid[this.currentPlayer][slot], baseX, baseY)) {
                        recruited = this.placeUnit(this.unitGrid[this.currentPlayer][slot], baseX, baseY);
                     }
                  }
               }

               if (ownedBases > 0 && recruited == null) {
                  if (this.countUnits(0, -1, this.currentPlayer) < 2 && this.canSpawnUnit((byte)0, baseX, baseY)) {
                     recruited = this.createUnit((byte)0, baseX, baseY);
                  } else if (this.countUnits(1, -1, this.currentPlayer) < 2 && this.canSpawnUnit((byte)1, baseX, baseY)) {
                     recruited = this.createUnit((byte)1, baseX, baseY);
                  } else {
                     int alliedUnits = 0;
                     int enemyUnits = 0;

                     for(byte player = 0; player < this.playerCount; ++player) {
                        if (this.teamOf[player] == this.teamOf[this.currentPlayer]) {
                           alliedUnits += this.countUnits(-1, -1, player);
                        } else {
                           enemyUnits += this.countUnits(-1, -1, player);
                        }
                     }

                     if (this.cameraPos[this.currentPlayer] >= 1000 || this.countUnits(-1, -1, this.currentPlayer) < 8 || alliedUnits < enemyUnits) {
                        int choiceCount = 0;
                        byte[] choices = new byte[12];

                        for(byte type = 1; type < 14; ++type) {
                           if ((this.countUnits(type, -1, this.currentPlayer) < 1 || Unit.costs[type] >= 600) && this.canSpawnUnit(type, baseX, baseY)) {
                              choices[choiceCount] = type;
                              ++choiceCount;
                           }
                        }

                        if (choiceCount > 0) {
                           recruited = this.createUnit(choices[Math.abs(GameCanvas.nextRandom()) % choiceCount], baseX, baseY);
                        }
                     }
                  }
               }

               if (recruited != null) {
                  this.planAiTurn(recruited);
               } else {
                  this.armyList = null;
                  this.moveQueue = null;
                  this.resetTurnState();
               }
            } else {
               if (this.phase2 == 0 && this.stage == 7 && this.leaders[1].state2 != 2) {
                  Unit leader = this.leaders[1];
                  this.selectedUnit = leader;
                  this.selectTile(leader.gridX, leader.gridY);
                  this.cursorUnit = leader;
                  this.aiState = 3;
                  this.moveQueue.removeElement(leader);
                  return;
               }

               Unit next;
               if ((next = this.fallbackUnit) == null) {
                  next = (Unit)this.moveQueue.elementAt(0);
               }

               this.planAiTurn(next);
               if (this.fallbackUnit == null) {
                  this.moveQueue.removeElement(next);
               }
            }
         }
      }

   }
}
