import java.util.Vector;

public final class BattleBoard extends HelpText {
    public int screenWidth;
    public int screenHeight;
    public int cameraMaxX;
    public int centerY;
    public byte gameMode;
    public static int FLAG_TOP = 1024;
    public static int FLAG_BOTTOM = 2048;
    public byte subMode;
    public int pendingIndex;
    public static short[] unitCosts = {100, 150, 300};
    public static final byte[][] frameSequences = {
            {0, 1},
            {2, 3, 4},
            {0, 1},
            {5}
    };
    public long lastCameraTime;
    public long lastCursorMoveTime;
    public static final int[] palette = {
            10526880,
            26054,
            15204434,
            39473,
            16754
    };
    public int lastKey;
    public int cameraX;
    public int cameraY;
    public int mapCols2;
    public int mapCols;
    public AnimatedUnit camera;
    public AnimatedUnit effectSprite;
    public AnimatedUnit activeSprite;
    public int cursorCol;
    public int cursorRow;
    public byte phase;
    public byte previousPhase;
    public long clock;
    public int stage;
    public int activeIndex;
    public Unit[] units;
    public Unit selectedUnit;
    public int cityCount;
    public int landCount;
    public byte[][] moveBuffer;
    public boolean attackFlag;
    public boolean animating;
    public boolean cursorAnimating;
    public Vector unitList;
    public Vector eventList;
    public int dialogId;
    public int attackConfirmed;
    public long elapsedTime;
    public byte[] colorIndices;
    public byte[] teamOf;
    public byte currentPlayer;
    public short currentLevel;
    public Unit[] leaders;
    public Unit[][] unitGrid;
    public int[] unitCounts;
    public byte[] autoPlay2;
    public MenuWidget mainWindow;
    public Vector effectList;
    public Vector pendingEvents;
    public Unit attackTarget;
    public Unit defender;
    public long attackStartTime;
    public Unit attacker;
    public byte hitType;
    public long hitStartTime;
    public int deathCountdown;
    public boolean canAttack;
    public boolean attackPending;
    public byte gameState;
    public int dialogType2;
    public boolean ended2;
    public int endingTimer;
    public int attackStage;
    public long attackStageTime;
    public Unit activeUnit;
    public Unit attackerCity;
    public boolean needsRedraw;
    public int checkpoint;
    public int markerX;
    public boolean isAnimating;
    public int animFrame;
    public byte[][] spawnPoints;
    public Unit hoverUnit;
    public int delay2;
    public boolean holdCharging;
    public AnimatedUnit[] cellSprites;
    public AnimatedUnit effectSprite3;
    public int dialogAnim;
    public boolean busy;
    public boolean dialogClosing;
    public boolean dialogActive;
    public Vector attackQueue;
    public AnimatedUnit levelUpSprite;
    public int comboCount;
    public MenuWidget itemSlot;
    public MenuWidget foodFont;
    public AnimatedUnit pointerSprite;
    public Unit activeUnit2;
    public boolean aiTurn;
    public MenuWidget popupWindow;
    public MenuWidget endTurnDialog;
    public boolean dirty;
    public boolean isRedraw;
    public Unit cursorUnit;
    public int dialogType;
    public boolean canRecruit;
    public int cheatRound;
    public byte nextMode;
    public int markerY;
    public int aiRound;
    public static final byte[] moveCosts = {0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    public byte aiState;
    public Unit attackTarget2;
    public boolean ended;
    public int menuIndex;
    public int battleExitState;
    public boolean comboActive;
    public long comboWindow;
    public long comboStartTime;
    public int scrollStep;

    private void showEndTurnPrompt() {
        Unit[] units = getUnits(-1, -1, (byte) 0);

        for (int i = units.length - 1; i > -1; --i) {
            if (units[i].state2 == 0) {
                selectTile(units[i].gridX, units[i].gridY);
                break;
            }

            if (i == 0) {
                dialogId = 122;
                endTurnDialog = createButton((String) null, "是否结束此回合?", screenHeight, -1);
                endTurnDialog.setKeyEnabled((byte) 0, true);
                endTurnDialog.setParent(this);
                game.setScene(endTurnDialog);
                return;
            }
        }

    }

    private void clearSelection() {
        activeIndex = 0;
        selectedUnit = null;
        units = new Unit[0];
        fillGrid(moveBuffer, 0);
        attackFlag = false;
        animating = false;
    }

    private void fillGrid(byte[][] grid, int value) {
        for (int y = 0; y < mapCols2; y++) {
            for (int x = 0; x < mapCols; x++) {
                grid[y][x] = (byte) value;
            }
        }

    }

    private void beginUnitTurn(Unit unit) {
        cursorUnit = null;
        fillGrid(moveBuffer, 0);
        attackFlag = false;
        if (autoPlay2[currentPlayer] == 1) {
            dialogType = 1;
            cursorAnimating = true;
            camera.setOrder(frameSequences[0]);
            phase = 3;
            showMessage(buildActionMenu(unit, (byte) 0), (byte) 0);
        } else if (autoPlay2[currentPlayer] == 0) {
            aiState = 4;
            phase = 0;
        }
    }

    private byte[] buildActionMenu(Unit unit, byte mode) {
        int optionCount = 0;
        byte[] options = new byte[commandLabels.length];
        if (mode == 1 && getTileType(selectedUnit.gridX, selectedUnit.gridY) == 9
                && isOwnedBySide(selectedUnit.gridX, selectedUnit.gridY, unit.team)) {
            options[optionCount++] = 0;
        }
        if (isCaptureTarget(unit)) {
            options[optionCount++] = 1;
        }

        if ((mode == 1 || unit.type != 20) && unit.findTargets(unit.gridX, unit.gridY, (byte) 0).length > 0) {
            options[optionCount++] = 3;
        }

        if (getTileType(cursorCol, cursorRow) == 8 && isOwnedBySide(cursorCol, cursorRow, currentPlayer)) {
            options[optionCount++] = 7;
        }

        if (mode == 1) {
            options[optionCount++] = 5;
            options[optionCount++] = 8;
            options[optionCount++] = 9;
        } else {
            options[optionCount++] = 6;
        }

        byte[] actionList = new byte[optionCount];
        System.arraycopy(options, 0, actionList, 0, optionCount);
        return actionList;
    }

    private void runIntro() throws Exception {
        switch (dialogType2) {
            case 0:
                ++dialogType2;
                startIntro(0, 1, 2);
                return;
            case 1:
                showMainMenu((HelpText) null);
                game.clearKeys();
            default:

        }
    }

    public final void load() throws Exception {
        clock += 50L;
        if (gameState == 3) {
            updateText();
        } else if (gameState == 0) {
            runIntro();
        } else {
            update2();
            if (checkpoint != -1) {
                if (GameCanvas.featureFlags[0]) {
                    MenuWidget resourceBar = createPanel(HelpText.getHint(checkpoint, true), (byte) -1, (byte) 2);
                    resourceBar.fillColor = 7831691;
                    resourceBar.edgeColor = 7831691;
                    resourceBar.textColor = 16250855;
                }

                checkpoint = -1;
            }

            if (game.scene != this) {
                return;
            }

            if (phase == 0) {
                for (int i = 0; i < cellSprites.length; ++i) {
                    int owner = getTileOwner(spawnPoints[i][0], spawnPoints[i][1]);
                    if (cellSprites[i] != null && owner != -1 && owner != 0) {
                        if (!cellSprites[i].active && GameCanvas.random.nextInt() % 8 == 0) {
                            cellSprites[i].active = true;
                            cellSprites[i].setFrame(0);
                            cellSprites[i].lifeCount = 1;
                            cellSprites[i].setOffset((spawnPoints[i][0] + 1) * 24 - effectSprite3.cellWidth, spawnPoints[i][1] * 24 - 2);
                            pendingEvents.addElement(cellSprites[i]);
                        }
                    }
                }
            }

            if (comboActive && clock - comboStartTime >= comboWindow) {
                comboActive = false;
            }

            if (ended2) {
                ++endingTimer;
                if (endingTimer > 16) {
                    if (phase == 10) {
                        battleExitState = 1;
                    } else if (phase == 11) {
                        dialogActive = true;
                        dialogClosing = true;
                        dialogAnim = 0;
                        animFrame = 0;
                        elapsedTime = clock;
                    } else {
                        attackTarget2 = null;
                        clearSelection();
                    }

                    ended2 = false;
                }

            } else {
                if (dialogActive) {
                    if (busy) {
                        if (dialogAnim < 16) {
                            ++dialogAnim;
                        }
                    } else if (dialogClosing) {
                        ++dialogAnim;
                        if (dialogAnim > 16) {
                            dialogClosing = false;
                        }
                    }
                }

                if (attackFlag && cheatRound > 0) {
                    cheatRound -= 4;
                    if (cheatRound < 0) {
                        cheatRound = 0;
                    }
                }

                if (cursorAnimating && clock - lastCameraTime >= 200L) {
                    camera.nextFrame();
                    lastCameraTime = clock;
                }

                // Move the cursor sprite 8 pixels per tick towards the cursor tile
                int destOffsetX = cursorCol * 24;
                int destOffsetY = cursorRow * 24;
                int currOffsetX = camera.offsetX;
                int currOffsetY = camera.offsetY;
                if (destOffsetX > currOffsetX) {
                    currOffsetX += 8;
                } else if (destOffsetX < currOffsetX) {
                    currOffsetX -= 8;
                }

                if (destOffsetY > currOffsetY) {
                    currOffsetY += 8;
                } else if (destOffsetY < currOffsetY) {
                    currOffsetY -= 8;
                }

                camera.setOffset(currOffsetX, currOffsetY);
                if (!holdCharging && delay2 > 0) {
                    if (delay2 < 2) {
                        delay2 = 0;
                    } else {
                        delay2 /= 2;
                    }

                    dirty = true;
                    isRedraw = true;
                } else if (phase == 8) {
                    if (attackConfirmed != 0) {
                        for (int i = unitList.size() - 1; i >= 0; i--) {
                            Unit u = (Unit) unitList.elementAt(i);
                            if (u.state2 != 3 && currentPlayer == u.team && getTileType(u.gridX, u.gridY) == 8
                                    && isOwnedBy(u.gridX, u.gridY, teamOf[u.team]) && u.health < 100) {
                                int healAmount = 100 - u.health;
                                if (healAmount > 20) {
                                    healAmount = 20;
                                }

                                u.health += healAmount;
                                AnimatedUnit healLabel = AnimatedUnit.createLabel("+" + healAmount, 0, -4, (byte) 1);
                                healLabel.setOffset(u.offsetX + u.cellWidth / 2, u.offsetY + u.cellHeight);
                                effectList.addElement(healLabel);
                            }
                        }

                        attackConfirmed = 0;
                        holdCharging = false;
                        phase = 0;
                    } else if (delay2 >= 32) {
                        attackConfirmed = 1;
                        startTurn();
                        String turnIntro;
                        if (autoPlay2[currentPlayer] == 1) {
                            turnIntro = new StringBuffer().append("").append(aiRound).toString();
                        } else {
                            turnIntro = "未知";
                        }

                        MenuWidget colorBand = null;
                        if (colorIndices[currentPlayer] == 1) {
                            colorBand = createButton(new StringBuffer().append("第").append(currentLevel).append("回合").toString(),
                                    HelpText.formatLabel(76, turnIntro), screenHeight, 1500);
                        } else if (colorIndices[currentPlayer] == 2) {
                            colorBand = createButton("敌方回合", HelpText.formatLabel(76, turnIntro), screenHeight, 1500);
                        }

                        game.setScene(colorBand);
                        colorBand.edgeColor = palette[colorIndices[currentPlayer]];
                        return;
                    } else {
                        if (delay2 == 0) {
                            holdCharging = true;
                            delay2 = 1;
                        } else {
                            delay2 *= 2;
                        }

                        dirty = true;
                        isRedraw = true;
                    }
                } else if (phase == 9) {
                    phase = 0;
                } else if (phase == 11) {
                    if (!ended2 && animFrame == 0 && (gameMode == 1 || clock - elapsedTime >= 3000L || game.isAnyKeyHeld())) {
                        screenHeight = height;
                        centerY = halfHeight;
                        showMainMenu((HelpText) null);
                        animFrame = 1;
                        dialogClosing = false;
                    }
                } else if (phase != 10 && phase != 14) {
                    if (phase == 13) {
                        if (attackStage == 0) {
                            int damage = activeUnit.attack(attackerCity);
                            attackerCity.startFlashing(400);
                            int mapX = attackerCity.offsetX;
                            int mapY = attackerCity.offsetY;
                            addSprite(activeSprite, mapX, mapY, 0, 0, 2, 50);
                            AnimatedUnit dmg = AnimatedUnit.createLabel("-" + damage, 0, -4, (byte) 1);
                            int dmgMapX = attackerCity.offsetX + attackerCity.cellWidth / 2;
                            if (dmgMapX + dmg.cellWidth / 2 > lastKey) {
                                dmgMapX = lastKey - dmg.cellWidth / 2;
                            } else if (dmgMapX - dmg.cellWidth / 2 < 0) {
                                dmgMapX = dmg.cellWidth / 2;
                            }

                            dmg.setOffset(dmgMapX, attackerCity.offsetY + attackerCity.cellHeight);
                            effectList.addElement(dmg);
                            attackStageTime = clock;
                            ++attackStage;
                        } else if (attackStage == 1) {
                            if (clock - attackStageTime >= 800L) {
                                selectTile(activeUnit.gridX, activeUnit.gridY);
                                if (attackerCity.canMeleeAttack(activeUnit.gridX, activeUnit.gridY)) {
                                    int damage = attackerCity.attack(activeUnit);
                                    activeUnit.startFlashing(400);
                                    int mapX = activeUnit.offsetX;
                                    int mapY = activeUnit.offsetY;
                                    addSprite(activeSprite, mapX, mapY, 0, 0, 2, 50);
                                    AnimatedUnit dmg = AnimatedUnit.createLabel("-" + damage, 0, -4, (byte) 1);
                                    int dmgMapX = activeUnit.offsetX + activeUnit.cellWidth / 2;
                                    if (dmgMapX + dmg.cellWidth / 2 > lastKey) {
                                        dmgMapX = lastKey - dmg.cellWidth / 2;
                                    } else if (dmgMapX - dmg.cellWidth / 2 < 0) {
                                        dmgMapX = dmg.cellWidth / 2;
                                    }

                                    dmg.setOffset(dmgMapX, activeUnit.offsetY + activeUnit.cellHeight);
                                    effectList.addElement(dmg);
                                    attackStageTime = clock;
                                    ++attackStage;
                                } else {
                                    resolveTurn();
                                }
                            }
                        } else if (clock - attackStageTime >= 800L) {
                            resolveTurn();
                        }
                    } else if (activeUnit2 == null) {
                        if (defender != null) {
                            --deathCountdown;
                            if (deathCountdown <= 0) {
                                playDeathEffect(defender);
                                setTile((byte) 27, defender.gridX, defender.gridY);
                                defender = null;
                            }
                        } else if (attackTarget != null) {
                            System.out.println("aU=!null");
                            if (clock - attackStartTime >= 300L && isCameraOnTile(attackTarget.gridX, attackTarget.gridY)) {
                                if (gameMode == 0 && stage == 7 && attackTarget == leaders[1]) {
                                    aiTurn = true;
                                } else {
                                    attackTarget.state2 = 3;
                                    attackTarget.reserved = 3;
                                    if (attackTarget.type == 11) {
                                        attackTarget.remove();
                                    }
                                }

                                attackTarget = null;
                                showEndTurnPrompt();
                            }
                        } else if (attackQueue.size() > 0) {
                            System.out.println("升级=!null");
                            Unit attacker = (Unit) attackQueue.elementAt(0);
                            if (comboCount == 0) {
                                selectTile(attacker.gridX, attacker.gridY);
                                comboCount = 1;
                            } else if (isCameraOnTile(attacker.gridX, attacker.gridY)) {
                                if (comboCount <= 5) {
                                    int comboInterval = 200;
                                    if (comboCount == 5) {
                                        comboInterval = 1000;
                                    }

                                    int mapX = attacker.offsetX + (attacker.cellWidth - levelUpSprite.cellWidth) / 2;
                                    int mapY = attacker.offsetY - comboCount * 4;
                                    if (mapX < 0) {
                                        mapX = 0;
                                    } else if (mapX + levelUpSprite.cellWidth > lastKey) {
                                        mapX = lastKey - levelUpSprite.cellWidth;
                                    }

                                    if (mapY < 0) {
                                        mapY = 0;
                                    }

                                    addSprite(levelUpSprite, mapX, mapY, 0, 0, 1, comboInterval);
                                }

                                ++comboCount;
                                if (comboCount >= 20) {
                                    attackQueue.removeElement(attacker);
                                    comboCount = 0;
                                    if (attacker.type != 9 && attacker.level <= 6 && attacker.level % 2 == 0) {
                                        game.setScene(createButton((String) null, new StringBuffer().append("晋升:\n").append(attacker.name).toString(), screenWidth, 2000));
                                    }
                                }
                            }
                        } else if (attacker != null) {
                            System.out.println("ax=!null");
                            if (clock - hitStartTime >= 400L) {
                                attacker.remove();
                                Unit victim = Unit.spawn((byte) 10, hitType, attacker.gridX, attacker.gridY);
                                victim.retreat();
                                attacker = null;
                            }
                        } else if (!ended) {
                            if (phase == 2) {
                                if (selectedUnit.state2 != 1 && canRecruit) {
                                    beginUnitTurn(selectedUnit);
                                }
                            } else if (autoPlay2[currentPlayer] == 0) {
                                updateState();
                            } else if (isCurrentGame()) {
                                if (attackPending && game.isKeyHeld(FLAG_TOP)) {
                                    game.pressKey(16);
                                    game.releaseKey(FLAG_TOP);
                                }

                                if (phase != 5) {
                                    if (phase != 6 && phase != 7) {
                                        if (clock - lastCursorMoveTime >= 150L && camera.offsetX % 24 == 0 && camera.offsetY % 24 == 0) {
                                            if (game.consumeKey(4) || game.isLongPress(4)) {
                                                if (cursorCol > 0) {
                                                    --cursorCol;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            } else if (game.consumeKey(8) || game.isLongPress(8)) {
                                                if (cursorCol < mapCols2 - 1) {
                                                    ++cursorCol;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            }

                                            if (game.consumeKey(1) || game.isLongPress(1)) {
                                                if (cursorRow > 0) {
                                                    --cursorRow;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            } else if (game.consumeKey(2) || game.isLongPress(2)) {
                                                if (cursorRow < mapCols - 1) {
                                                    ++cursorRow;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            }

                                            if (needsRedraw) {
                                                if (phase == 1) {
                                                    if (moveBuffer[cursorCol][cursorRow] > 0) {
                                                        eventList = selectedUnit.buildPath(selectedUnit.gridX, selectedUnit.gridY, cursorCol, cursorRow);
                                                    }
                                                } else {
                                                    hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                }

                                                isRedraw = true;
                                            }

                                            needsRedraw = false;
                                        }

                                        if (phase == 1 || phase == 0) {
                                            if (game.consumeKey(256)) {
                                                System.out.println("key7");
                                                Unit unit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                if (unit != null) {
                                                    MenuWidget dialog = new MenuWidget((byte) 15, 15);
                                                    dialog.availHeight = screenHeight;
                                                    dialog.hidden = true;
                                                    MenuWidget header = new MenuWidget((byte) 5, 2);
                                                    header.slideOffset -= header.width2;
                                                    dialog.slideOffset = header.slideOffset;
                                                    MenuWidget info = new MenuWidget((byte) 10, 1);
                                                    info.focusable = true;
                                                    String text = unitDescriptions[unit.type];
                                                    if (unit.statusFlags != 0) {
                                                        StringBuffer sb = new StringBuffer("状态");
                                                        if ((unit.statusFlags & 2) != 0) {
                                                            sb.append('\n');
                                                            sb.append("光环");
                                                        }

                                                        if ((unit.statusFlags & 1) != 0) {
                                                            sb.append('\n');
                                                            sb.append("毒药");
                                                        }

                                                        sb.append("\n-----------\n");
                                                        text = new StringBuffer().append(sb.toString()).append(text).toString();
                                                    }

                                                    info.layoutTextBlock(null, text, screenWidth, screenHeight - header.height2);
                                                    info.slideOffset += info.width2;
                                                    dialog.addChild(header, 0, 0, 0);
                                                    dialog.addChild(info, 0, header.height2, 0);
                                                    dialog.multiSelect = true;
                                                    dialog.setParent(this);
                                                    game.setScene(dialog);
                                                }

                                                game.releaseKey(256);
                                            }
                                        }

                                        if (phase == 1) {
                                            if (game.consumeKey(16) && selectedUnit != null) {
                                                Unit occupant = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                if (moveBuffer[cursorCol][cursorRow] > 0 && (occupant == null || occupant == selectedUnit)) {
                                                    cityCount = selectedUnit.gridX;
                                                    landCount = selectedUnit.gridY;
                                                    selectedUnit.moveTo(cursorCol, cursorRow, true);
                                                    cursorUnit = selectedUnit;
                                                    cursorAnimating = false;
                                                    attackFlag = false;
                                                    eventList = null;
                                                    mainWindow = null;
                                                    canAttack = false;
                                                    attackPending = false;
                                                    phase = 2;
                                                }

                                                game.releaseKey(16);
                                            }
                                        } else if (phase == 0) {
                                            if (game.consumeKey(512)) {
                                                int tries = 0;
                                                Unit leader = leaders[currentPlayer];
                                                if (hoverUnit != null && hoverUnit.type == 6) {
                                                    leader = unitGrid[currentPlayer][(hoverUnit.slot + 1) % unitCounts[currentPlayer]];
                                                }

                                                // Skip over units that are already out of play
                                                while (++tries < unitCounts[currentPlayer] && leader.state2 == 3) {
                                                    leader = unitGrid[currentPlayer][(leader.slot + 1) % unitCounts[currentPlayer]];
                                                }

                                                if (leader != null && leader.state2 != 3) {
                                                    selectTile(leader.gridX, leader.gridY);
                                                    centerOnTile(leader.offsetX + 12, leader.offsetY + 12);
                                                }
                                            } else if (game.consumeKey(32)) {
                                                if (animating) {
                                                    fillGrid(moveBuffer, 0);
                                                    attackFlag = false;
                                                    animating = false;
                                                } else {
                                                    selectedUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                    if (selectedUnit != null) {
                                                        fillGrid(moveBuffer, 0);
                                                        selectedUnit.markMoveRange(moveBuffer);
                                                        animating = true;
                                                        attackFlag = true;
                                                        cheatRound = 12;
                                                    }
                                                }

                                                game.releaseKey(32);
                                            } else if (game.consumeKey(16) || game.consumeKey(FLAG_TOP)) {
                                                selectedUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                if (selectedUnit != null && selectedUnit.state2 == 0 && selectedUnit.team == currentPlayer) {
                                                    byte[] actions = buildActionMenu(selectedUnit, (byte) 1);
                                                    if (actions.length > 1) {
                                                        showMessage(actions, (byte) 0);
                                                    } else {
                                                        isAnimating = false;
                                                        beginAttack(selectedUnit);
                                                    }
                                                } else if (getTileType(cursorCol, cursorRow) == 9 && isOwnedBySide(cursorCol, cursorRow, currentPlayer)) {
                                                    showMessage(new byte[]{0}, (byte) 0);
                                                } else {
                                                    selectedUnit = null;
                                                    showInGameMenu(halfHeight, height, this);
                                                }

                                                game.clearKeys();
                                            }
                                        }

                                    } else {
                                        if (game.consumeKey(4) || game.consumeKey(1)) {
                                            --activeIndex;
                                            if (activeIndex < 0) {
                                                activeIndex = units.length - 1;
                                            }

                                            game.releaseKey(4);
                                            game.releaseKey(1);
                                            needsRedraw = true;
                                        } else if (game.consumeKey(8) || game.consumeKey(2)) {
                                            ++activeIndex;
                                            if (activeIndex >= units.length) {
                                                activeIndex = 0;
                                            }

                                            game.releaseKey(8);
                                            game.releaseKey(2);
                                            needsRedraw = true;
                                        }

                                        selectTile(units[activeIndex].gridX, units[activeIndex].gridY);
                                        if (needsRedraw) {
                                            hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                            isRedraw = true;
                                        }

                                        if (game.consumeKey(16)) {
                                            if (phase == 6) {
                                                resolveAction(selectedUnit, units[activeIndex]);
                                            } else if (phase == 7) {
                                                playHitEffect(units[activeIndex], currentPlayer);
                                                selectedUnit.retreat();
                                                showEndTurnPrompt();
                                                phase = 0;
                                            }

                                            mainWindow = null;
                                            attackFlag = false;
                                            animating = false;
                                            canAttack = false;
                                            attackPending = false;
                                        }

                                        needsRedraw = false;
                                    }
                                }

                            }
                        }
                    }
                } else if (battleExitState != 1 && (phase != 14 || battleExitState == 2)) {
                    if (battleExitState == 0) {
                        ended2 = true;
                        endingTimer = 0;
                    } else if (battleExitState == 2) {
                        if (phase == 14) {
                            screenHeight = height;
                            centerY = halfHeight;
                            showMainMenu((HelpText) null);
                            return;
                        }

                        if (stage <= 6) {
                            loadStage(stage);
                            updatePhase();
                            phase = 0;
                        }
                    }
                } else {
                    ++stage;
                    battleExitState = 2;
                }

                int size2 = unitList.size();

                for (int idx = 0; idx < size2; ++idx) {
                    ((Unit) unitList.elementAt(idx)).update();
                }

                centerCamera();
                if (canAttack && game.isKeyHeld(FLAG_BOTTOM)) {
                    if (phase == 1) {
                        phase = 0;
                        fillGrid(moveBuffer, 0);
                        eventList = null;
                        camera.setOrder(frameSequences[0]);
                        selectTile(selectedUnit.gridX, selectedUnit.gridY);
                        selectedUnit = null;
                    } else if (phase == 6 || phase == 7) {
                        phase = previousPhase;
                        fillGrid(moveBuffer, 0);
                        camera.setOrder(frameSequences[0]);
                        selectTile(selectedUnit.gridX, selectedUnit.gridY);
                        game.setScene(mainWindow);
                    }

                    attackFlag = false;
                    animating = false;
                    game.releaseKey(FLAG_BOTTOM);
                    canAttack = false;
                    attackPending = false;
                }

                for (int i = effectList.size() - 1; i >= 0; i--) {
                    AnimatedUnit current = (AnimatedUnit) effectList.elementAt(i);
                    current.update();
                    if (!current.active) {
                        effectList.removeElement(current);
                    }
                }

                int total = pendingEvents.size();

                for (int idx = 0; idx < total; ++idx) {
                    effectList.addElement(pendingEvents.elementAt(idx));
                }

                pendingEvents.removeAllElements();
            }
        }
    }

    private void playDeathEffect(Unit unit) {
        int bottom = unit.offsetY + 24;

        int mapX;
        int mapY;
        for (mapX = 0; mapX < 5; ++mapX) {
            mapY = GameCanvas.randomRange(-4, -1);
            int lifeCount = 1;
            int dury = 50 + 50 * GameCanvas.randomBelow(4);
            addSprite(effectSprite3, unit.offsetX, bottom - effectSprite3.cellHeight, -2 + mapX, mapY, lifeCount, dury);
        }

        mapX = unit.offsetX;
        mapY = unit.offsetY;
        addSprite(effectSprite, mapX, mapY, 0, 0, 1, 100);
    }

    private void playHitEffect(Unit attacker, byte victimType) {
        this.attacker = attacker;
        hitType = victimType;
        int left = attacker.offsetX - 8;
        int top = attacker.offsetY - 8;
        addSprite(effectSprite, left, top, 1, 1, 3, 50);
        left = attacker.offsetX + 8;
        top = attacker.offsetY - 8;
        addSprite(effectSprite, left, top, -1, 1, 3, 50);
        left = attacker.offsetX - 8;
        top = attacker.offsetY + 8;
        addSprite(effectSprite, left, top, 1, -1, 3, 50);
        left = attacker.offsetX + 8;
        top = attacker.offsetY + 8;
        addSprite(effectSprite, left, top, -1, -1, 3, 50);
        hitStartTime = clock;
    }

    private void centerCamera() {
        int targetX;
        int targetY;
        if (cursorUnit == null) {
            targetX = camera.offsetX + 12;
            targetY = camera.offsetY + 12;
            smoothScroll(targetX, targetY);
        } else {
            targetX = cursorUnit.offsetX + 12;
            targetY = cursorUnit.offsetY + 12;
            smoothScroll(targetX, targetY);
        }
    }

    private boolean isCameraAtPixel(int x, int y) {
        return cameraX == clampCameraX(x) && cameraY == clampOffset(y);
    }

    private boolean isCameraOnTile(int col, int row) {
        return isCameraAtPixel(col * 24 + 12, row * 24 + 12);
    }

    private int clampCameraX(int x) {
        if (lastKey > screenWidth) {
            x = cameraMaxX - x;
            if (x > 0) {
                x = 0;
            } else if (x < screenWidth - lastKey) {
                x = screenWidth - lastKey;
            }
        } else {
            x = (screenWidth - lastKey) / 2;
        }

        return x;
    }

}
