public final class BattleBoard extends HelpText {
    public static final byte[] TILE_SCORES = {0, 5, 0, 10, 0, 0, 15, 15, 15, 15};
    public static final byte[] terrainDefense = {1, 100, 1, 100, 100, 3, 100, 1, 1, 1};

    public Unit selectedUnit;
    public Unit fallbackUnit;
    public Unit attackTarget2;
    public Unit bestHelper;
    public Unit cursorUnit;
    public int bestX;
    public int bestY;
    public int frameCounter;
    public int stage;
    public byte phase2;
    public int delay;
    public int delay2;
    public int gridSize;
    public byte[][] moveBuffer;
    public byte[][] mapData;
    public byte[][] spawnPoints;
    public short mapSeed;
    public int[] cameraPos;
    public Unit[] armyList;
    public byte[] teamOf;
    public byte[] cellFlags;
    public Unit[] fleetList;
    public boolean autoPlay;
    public boolean gameOver2;
    public boolean dialogActive;
    public boolean dialogClosing;
    public MenuWidget mainWindow;
    public MenuWidget frameFont;
    public byte aiState;
    public int[][] mapLayers;
    public int maxScore;
    public int arenaCol;
    public int arenaSize;
    public byte[][] distanceMap;
    public int comboTimer;
    public int comboLimit;
    public int[] cellScores;
    public Unit[] leaders;
    public byte currentPlayer;
    public boolean holdCharging;
    public boolean attackPending;
    public boolean aiTurn;
    public boolean confirmed;
    public int dialogAnim;
    public int bgm;
    public String mapTitle;

    public long lastCursorMoveTime;

    private void planAiTurn(Unit caller) {
        this.selectedUnit = caller;
        this.aiTurn = true;
        fillGrid(moveBuffer, 0);
        this.selectedUnit.floodMoveRange(moveBuffer);
        Unit player = null;
        this.attackPending = false;
        // units of the current player
        this.armyList = getUnits(0, -1, this.currentPlayer);
        // one analysis row per unit, per leader and per spawn point
        int row = 0;
        this.mapLayers = new int[this.leaders.length + this.armyList.length + this.spawnPoints.length][5];
        // calculate the attack analysis
        this.maxScore = 0;
        int minDist = 10000;
        this.arenaCol = -1;
        this.arenaSize = -1;
        this.comboTimer = -1;
        this.comboLimit = -1;
        for (int k = 0; k < this.armyList.length + this.leaders.length; k++) {
            player = null;
            if (k >= this.armyList.length) {
                // leaders
                if ((player = this.leaders[k - this.armyList.length]) != null) {
                    if (player.state2 == 3) {
                        player = null;
                    } else if (this.teamOf[player.team] != this.teamOf[this.currentPlayer] && this.leaders[this.currentPlayer] == null) {
                        // our own leader is gone: target enemy leaders
                        this.mapLayers[row][2] += player.estimateDamage(player.gridX, player.gridY, null) * 2;
                    } else if (this.mapSeed >= 15 && this.teamOf[player.team] != this.teamOf[this.currentPlayer] && countUnits(-1, -1, player.team) < 4 && countUnits(-1, -1, this.currentPlayer) >= 8) {
                        // attack weak leaders with superior armies
                        this.mapLayers[row][2] += player.estimateDamage(player.gridX, player.gridY, null) * 2;
                    } else if (player.team != this.currentPlayer) {
                        // skip leaders of other teams
                        player = null;
                    }
                }
            } else if (this.leaders[this.currentPlayer] != null) {
                // our own units, only while our leader is alive
                player = this.armyList[k];
            }
            if (player != null) {
                this.mapLayers[row][0] = player.gridX;
                this.mapLayers[row][1] = player.gridY;
                if (player.team == this.currentPlayer) {
                    Unit[] foe = player.collectTargets(player.gridX, player.gridY, 1, 5, (byte) 0);
                    for (int j = 0; j < foe.length; j++) {
                        if (foe[j].state2 != 4) {
                            // skip dead units
                            this.mapLayers[row][2] += foe[j].estimateDamage(foe[j].gridX, foe[j].gridY, player);
                        }
                    }
                }
                // threatened position: add its costs and its distance
                if (this.mapLayers[row][2] > 0) {
                    this.mapLayers[row][4] += player.estimateDamage(player.gridX, player.gridY, null);
                    this.mapLayers[row][4] += player.spare;
                    if (this.mapLayers[row][2] > this.maxScore) {
                        this.maxScore = this.mapLayers[row][2];
                    }
                    // distance from the selected unit, at least 1
                    this.mapLayers[row][3] = Math.abs(player.gridX - this.selectedUnit.gridX) + Math.abs(player.gridY - this.selectedUnit.gridY);
                    if (this.mapLayers[row][3] < 1) {
                        this.mapLayers[row][3] = 1;
                    }
                    if (this.mapLayers[row][3] < minDist) {
                        minDist = this.mapLayers[row][3];
                    }
                } else {
                    // will be skipped later
                    this.mapLayers[row][2] = -6666;
                }
            } else {
                this.mapLayers[row][2] = -6666;
            }
            row++;
        }
        // add spawn points
        int nearestSpawnDist = 666;
        int bestDist = 666;
        int nearestSpawn = -1;
        int bestIndex = -1;
        for (int s = 0; s < this.spawnPoints.length; s++) {
            byte x = this.spawnPoints[s][0];
            byte spawnY = this.spawnPoints[s][1];
            byte terrain = getTileType(x, spawnY);
            boolean isOwned = isOwnedBySide(x, spawnY, this.selectedUnit.team);
            this.mapLayers[row][2] = -6666;
            if ((isOwned || this.fleetList[s] != null)) {
                Unit[] foes = this.selectedUnit.collectTargets(x, spawnY, 1, 5, (byte) 0);
                this.mapLayers[row][0] = x;
                this.mapLayers[row][1] = spawnY;
                this.mapLayers[row][2] = 0;
                // add estimated damage
                for (int k = 0; k < foes.length; k++) {
                    if (foes[k].state2 != 4) {
                        if (this.fleetList[s] != null && !isOwned) {
                            this.mapLayers[row][2] += foes[k].estimateDamage(foes[k].gridX, foes[k].gridY, null);
                        } else if (terrain == 8 && foes[k].hasStatus((short) 8) || terrain == 9 && foes[k].hasStatus((short) 16)) {
                            this.mapLayers[row][2] += foes[k].estimateDamage(foes[k].gridX, foes[k].gridY, null);
                        }
                    }
                }
                // nothing scored at this spawn point
                if (this.mapLayers[row][2] == 0) {
                    if (this.fleetList[s] != null && !isOwned) {
                        this.mapLayers[row][2] = 100;
                        this.mapLayers[row][4] += 2000;
                    } else {
                        this.mapLayers[row][2] = -6666;
                    }
                }
                if (this.mapLayers[row][2] != -6666) {
                    this.mapLayers[row][4] += this.cellScores[s];
                    if (this.mapLayers[row][2] > this.maxScore) {
                        this.maxScore = this.mapLayers[row][2];
                    }
                    // distance from the selected unit, at least 1
                    this.mapLayers[row][3] = Math.abs(x - this.selectedUnit.gridX) + Math.abs(spawnY - this.selectedUnit.gridY);
                    if (this.mapLayers[row][3] < 1) {
                        this.mapLayers[row][3] = 1;
                    }
                    if (this.mapLayers[row][3] < minDist) {
                        minDist = this.mapLayers[row][3];
                    }
                }
            }
            // track the nearest owned free spawn point and the nearest claimable one
            if (isOwnedBy(x, spawnY, this.teamOf[this.selectedUnit.team])) {
                Unit stacked = findUnitAt(x, spawnY, (byte) 0);
                if (((stacked == null) || (stacked.team == this.selectedUnit.team))) {
                    int dist = 0;
                    if ((dist = Math.abs(x - this.selectedUnit.gridX) + Math.abs(spawnY - this.selectedUnit.gridY)) < bestDist) {
                        bestIndex = s;
                        bestDist = dist;
                    }
                }
            } else if ((this.fleetList[s] == null || this.fleetList[s] == this.selectedUnit) && (terrain == 8 && this.selectedUnit.type > 3) || (terrain == 9 && this.selectedUnit.type > 3)) {
                int dist = 0;
                if ((dist = Math.abs(x - this.selectedUnit.gridX) + Math.abs(spawnY - this.selectedUnit.gridY)) < nearestSpawnDist) {
                    nearestSpawn = s;
                    nearestSpawnDist = dist;
                }
                Unit stacked = findUnitAt(x, spawnY, (byte) 0);
                if (dist < bestDist && moveBuffer[x][spawnY] > 0 && ((stacked == null) || (stacked.team == this.selectedUnit.team))) {
                    bestIndex = s;
                    bestDist = dist;
                }
            }
            row++;
        }
        // a weak unit retreats to the chosen spawn point, else the analysis decides
        if (this.selectedUnit.health < 50 && bestIndex != -1) {
            if (bestIndex == nearestSpawn) {
                this.comboLimit = nearestSpawn;
            }
            this.fleetList[bestIndex] = this.selectedUnit;
            this.arenaCol = this.spawnPoints[bestIndex][0];
            this.arenaSize = this.spawnPoints[bestIndex][1];
            fillGrid(this.distanceMap, 0);
            Unit.floodFill(this.distanceMap, this.arenaCol, this.arenaSize, 10, -1, this.selectedUnit.type, this.currentPlayer, false);
        } else if (this.leaders[this.currentPlayer] == null || nearestSpawn == -1 || (!this.selectedUnit.hasStatus((short) 16) && !this.selectedUnit.hasStatus((short) 8))) {
            // pick the row with the best score
            int bestIdx = -1;
            int bestValue = -6666;
            for (int r = 0; r < row; r++) {
                if (this.mapLayers[r][2] > -6666) {
                    if (this.mapLayers[r][2] > 0) {
                        this.mapLayers[r][2] = this.mapLayers[r][2] * minDist / this.mapLayers[r][3];
                    }
                    this.mapLayers[r][2] -= this.mapLayers[r][4];
                    if (this.mapLayers[r][2] > bestValue) {
                        bestValue = this.mapLayers[r][2];
                        bestIdx = r;
                    }
                }
            }
            if (bestIdx != -1) {
                int estimated = 0;
                estimated = this.selectedUnit.estimateDamage(this.selectedUnit.gridX, this.selectedUnit.gridY, null);
                if (bestIdx < this.armyList.length) {
                    this.armyList[bestIdx].spare += estimated;
                } else if (bestIdx < this.leaders.length + this.armyList.length) {
                    this.leaders[bestIdx - this.armyList.length].spare += estimated;
                } else {
                    this.comboTimer = bestIdx - this.leaders.length - this.armyList.length;
                    this.cellScores[this.comboTimer] += estimated;
                }
                this.arenaCol = this.mapLayers[bestIdx][0];
                this.arenaSize = this.mapLayers[bestIdx][1];
                fillGrid(this.distanceMap, 0);
                Unit.floodFill(this.distanceMap, this.arenaCol, this.arenaSize, 10, -1, this.selectedUnit.type, this.currentPlayer, false);
            }
        } else {
            // flagged unit heads for the nearest claimable spawn point
            this.comboLimit = nearestSpawn;
            this.fleetList[nearestSpawn] = this.selectedUnit;
            this.arenaCol = this.spawnPoints[nearestSpawn][0];
            this.arenaSize = this.spawnPoints[nearestSpawn][1];
            fillGrid(this.distanceMap, 0);
            Unit.floodFill(this.distanceMap, this.arenaCol, this.arenaSize, 10, -1, this.selectedUnit.type, this.currentPlayer, false);
        }
        // now evaluate all the moves to find the best spot...
        int bestScore = -10000;
        int rows = this.moveBuffer.length;
        for (int x = 0; x < rows; x++) {
            int cols = this.moveBuffer[x].length;
            for (int y = 0; y < cols; y++) {
                player = null;
                Unit stacked = null;
                // skip if unreachable or stacked with another unit (unless it's a waiting unit of our team)
                if (this.moveBuffer[x][y] > 0 && (((stacked = findUnitAt(x, y, (byte) 0)) == null) || (stacked == this.selectedUnit) || (this.fallbackUnit == null && stacked.team == this.selectedUnit.team && stacked.state2 == 0))) {
                    // evaluate all available targets
                    if (!this.selectedUnit.hasStatus((short) 512) || (stacked == this.selectedUnit)) {
                        Unit[] opponents = this.selectedUnit.findTargets(x, y, (byte) 0);
                        for (int k = 0; k < opponents.length; k++) {
                            int curScore = 0;
                            if ((curScore = scoreCell(this.selectedUnit, x, y, opponents[k], null)) > bestScore) {
                                this.bestHelper = null;
                                this.attackTarget2 = opponents[k];
                                bestScore = curScore;
                                this.bestX = x;
                                this.bestY = y;
                            }
                        }
                    }
                    // basic score without attacking...
                    int curScore = 0;
                    if ((curScore = scoreCell(this.selectedUnit, x, y, null, null)) > bestScore) {
                        this.attackTarget2 = null;
                        this.bestHelper = null;
                        bestScore = curScore;
                        this.bestX = x;
                        this.bestY = y;
                    }
                }
            }
        }
        if (this.comboLimit != -1) {
            // mark our target destination
            this.cellFlags[this.comboLimit] = (byte) (10 - this.distanceMap[this.bestX][this.bestY]);
        }
        this.fallbackUnit = null;
        if ((player = findUnitAt(this.bestX, this.bestY, (byte) 0)) != null && player != this.selectedUnit) {
            // another unit occupies the chosen cell
            this.fallbackUnit = player;
            this.aiState = 0;
            return;
        }
        // do the actual move (or attack)
        selectTile(this.selectedUnit.gridX, this.selectedUnit.gridY);
        this.cursorUnit = this.selectedUnit;
        this.aiState = 3;
    }

    private int scoreCell(Unit slave, int x, int y, Unit player, Unit opponent) {
        int score = 0;
        // calculate proximity score
        if (this.comboLimit != -1 && this.leaders[slave.team] != null) {
            if (this.arenaCol != -1) {
                if (this.distanceMap[x][y] > 0) {
                    // inside the flood-filled area around the goal
                    score += 100 + 100 * this.distanceMap[x][y] / 10;
                } else {
                    // progress toward the goal
                    score += 100 * (Math.abs(this.arenaCol - slave.gridX) + Math.abs(this.arenaSize - slave.gridY) - (Math.abs(this.arenaCol - x) + Math.abs(this.arenaSize - y))) / (Unit.movePoints[slave.type] - 1);
                    if (terrainDefense[getTileType(x, y)] <= 1) {
                        score += 20;
                    }
                }
            }
            if (player == null && !isOwnedBy(x, y, this.teamOf[slave.team])) {
                // flagged units prefer matching tiles they don't own
                if (slave.hasStatus((short) 16) && getTileType(x, y) == 9) {
                    score += 300;
                } else if (slave.hasStatus((short) 8) && (getTileType(x, y) == 8 || this.mapData[x][y] == 27)) {
                    score += 200;
                }
            }
        }
        // type-specific bonus
        switch (slave.type) {
            case 3:
                if (opponent != null) {
                    score += 100;
                }
                break;
            case 4:
                Unit[] foe = slave.collectTargets(x, y, 1, 2, (byte) 2);
                if (opponent != null) {
                    score += 25 * foe.length;
                }
                break;
        }
        if (player != null) {
            if (player.state2 == 4) {
                int cityOwner = getTileOwner(player.gridX, player.gridY);
                int spotIndex = findTileIndex(player.gridX, player.gridY);
                if (cityOwner != 0 && spotIndex != -1 && this.fleetList[spotIndex] == null) {
                    score += slave.estimateDamage(x, y, player) / 2;
                }
            } else {
                if (!player.canMeleeAttack(x, y)) {
                    // target cannot strike back from here
                    score += 2 * slave.estimateDamage(x, y, player);
                } else {
                    // subtract the counter damage
                    score += 3 * slave.estimateDamage(x, y, player) / 2 - player.estimateDamage(x, y, slave);
                }
                if (player.type == 6) {
                    score += 25;
                } else if (player.type == 11) {
                    score += 100;
                }
            }
        }
        // add terrain importance score
        int terrain = TILE_SCORES[getTileType(x, y)];
        score += terrain;
        // wounded units value owned tiles
        if (slave.health < 100 && isOwnedBy(x, y, this.teamOf[slave.team])) {
            score += 100 - slave.health;
        }
        int tileIndex = findTileIndex(x, y);
        if (this.distanceMap[x][y] > 0) {
            // capped closeness to the goal
            int dmg = this.distanceMap[x][y];
            int cap = 10 - Unit.movePoints[slave.type] / 2;
            if (dmg > cap) {
                dmg = cap;
            }
            score += 50 + 100 * dmg / cap;
        } else if (this.arenaCol != -1) {
            // give scores according to distance to our goal...
            score += 50 * (Math.abs(this.arenaCol - slave.gridX) + Math.abs(this.arenaSize - slave.gridY) - (Math.abs(this.arenaCol - x) + Math.abs(this.arenaSize - y))) / (Unit.movePoints[slave.type] - 1);
        }
        // penalty for a spawn point reserved by another waiting unit
        Unit other;
        if ((tileIndex != -1) && (((other = this.fleetList[tileIndex]) != null) && (other != slave) && (other.state2 == 0) && (this.cellFlags[tileIndex] < Unit.movePoints[other.type]))) {
            score -= 200;
        }
        // bonus for the distance moved
        score += 20 * (Math.abs(x - slave.gridX) + Math.abs(y - slave.gridY)) / (Unit.movePoints[slave.type] - 1);
        return score;
    }

    private int findTileIndex(int x, int y) {
        for (int k = 0; k < this.spawnPoints.length; k++) {
            if (this.spawnPoints[k][0] == x && this.spawnPoints[k][1] == y) {
                return k;
            }
        }
        return -1;
    }

    private void setDelay(int delay) {
        this.delay = delay;
        this.gameOver2 = true;
    }

    private MenuWidget createPanel(String text, byte style, byte tone) {
        int align = -1;
        MenuWidget panel = new MenuWidget((byte) 7, 12);
        int margin = GameCanvas.smallLineHeight * 3;
        panel.setText(text, this.width, margin, (byte) align);
        panel.hidden = true;
        panel.layoutAt(0, this.height - margin, 0);
        HelpText.game.addWidget(panel);
        return panel;
    }

    private MenuWidget createButton(String title, String caption, int y, int timeout) {
        return createTextButton(title, caption, y, -1, timeout);
    }

    private MenuWidget createTextButton(String title, String caption, int y, int lines, int timeout) {
        MenuWidget button;
        (button = new MenuWidget((byte) 10, 12)).layoutTextBlock(title, caption, this.width, lines);
        button.layoutAt(this.halfWidth, y / 2, 3);
        button.parent = this;
        button.timeout = timeout;
        return button;
    }

    private void updatePhase() throws Exception {
        if (this.phase2 == 0) {
            this.delay2 = 32;
            this.holdCharging = true;
            this.autoPlay = false;
            this.frameFont = createButton(null, this.mapTitle, this.height, 2000);
            this.frameFont.layoutAt(this.halfWidth, this.halfHeight, 3);
            this.dialogActive = true;
            this.dialogClosing = true;
            this.dialogAnim = 0;
        }
        // per-stage setup
        if (this.stage == 0) {
            this.gridSize = 0;
            this.cameraPos[0] = 0;
            this.cameraPos[1] = 0;
            Unit.speed = 4;
            this.bgm = 2;
            centerOnTile(this.leaders[0].gridX, this.leaders[0].gridY);
            selectTile(this.leaders[0].gridX, this.leaders[0].gridY);
            this.dialogActive = false;
            this.aiTurn = false;
            this.frameCounter = 0;
        } else if (this.stage == 1) {
            this.gridSize = 1;
            this.cameraPos[0] = 300;
            this.cameraPos[1] = 50;
            this.dialogActive = false;
            this.aiTurn = false;
            this.frameCounter = 0;
        } else if (this.stage == 2) {
            this.gridSize = 0;
            this.cameraPos[0] = 0;
            this.cameraPos[1] = 0;
            this.dialogActive = false;
            this.aiTurn = false;
            this.frameCounter = 0;
        } else if (this.stage == 3) {
            this.gridSize = 1;
            this.cameraPos[0] = 400;
            this.cameraPos[1] = 400;
            centerOnTile(this.leaders[0].gridX, this.leaders[0].gridY);
            this.dialogActive = false;
            this.aiTurn = false;
            this.frameCounter = 0;
        } else if (this.stage == 4) {
            this.gridSize = 1;
            this.cameraPos[0] = 300;
            this.cameraPos[1] = 50;
            this.dialogActive = false;
            this.aiTurn = false;
            startIntro(1, 3, 3);
            centerOnTile(this.leaders[0].gridX, this.leaders[0].gridY);
            this.frameCounter = 0;
        } else if (this.stage == 5) {
            this.gridSize = 1;
            this.cameraPos[0] = 600;
            this.cameraPos[1] = 0;
            selectTile(this.leaders[0].gridX, this.leaders[0].gridY);
            setTarget(this.leaders[0].gridX, this.leaders[0].gridY);
            this.aiTurn = false;
            this.frameCounter = 0;
        } else if (this.stage == 6) {
            this.gridSize = 1;
            this.cameraPos[0] = 600;
            this.cameraPos[1] = 0;
            selectTile(this.leaders[0].gridX, this.leaders[0].gridY);
            setTarget(this.leaders[0].gridX, this.leaders[0].gridY);
            this.aiTurn = false;
            this.frameCounter = 0;
        }
    }
}
