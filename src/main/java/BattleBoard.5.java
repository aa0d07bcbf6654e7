import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class BattleBoard extends HelpText {
    public static byte PANEL_HEIGHT = 32;
    public int screenWidth;
    public int screenHeight;
    public int viewCenterY;
    public byte resultType;
    public static int FLAG_TOP = 1024;
    public static int FLAG_BOTTOM = 2048;
    public int frameCount;
    public long startTime;
    public static final int[] palette = {
            10526880, 26054, 15204434, 39473, 16754
    };
    public static final byte[] TILE_SCORES = {
            0, 5, 0, 10, 0, 0, 15, 15, 15, 15
    };
    public int lastKey;
    public int mapHeight;
    public int mainWindow;
    public int centerY;
    public int mapRows;
    public Picture[] mapTiles;
    public AnimatedUnit curS;
    public AnimatedUnit shadowSprite;
    public AnimatedUnit dialogSprite;
    public int cursorCol;
    public int cursorRow;
    public byte[][] mapData;
    public byte battleState;
    public int activeIndex;
    public Unit[] units;
    public Unit hoverObject;
    public byte[][] moveBuffer;
    public boolean hasAttacked;
    public boolean isCommandMenu;
    public boolean curInput;
    public Vector unitList;
    public Vector pathList;
    public byte[] colorIndices;
    public byte pageId;
    public int[] unitState;
    public byte[] aiEnabled;
    public ImageUtil painter;
    public Vector effectList;
    public boolean selectedObj;
    public boolean generalDead;
    public byte gameMode;
    public int dialogType;
    public boolean isGameOver;
    public int menuCurrentIndex;
    public long lastTime;
    public boolean isRecruitAnimating;
    public Unit hoverUnit;
    public AnimatedUnit moneyIcon;
    public int cursorSize;
    public AnimatedUnit attackFlag;
    public int fadeStep;
    public boolean fadingOut;
    public boolean fadingIn;
    public boolean shadowFile;
    public boolean forceRedraw;
    public int percent;
    public int maxScrollStep;
    public int minScrollStep;
    public boolean isMovedOnMap;
    public int attackScore;
    public int lineSpace;
    public int unitSpellCount;
    public int menuMaxVisible;
    public int dialogIndex;
    public Picture nextItemErrorMessage;
    public String[] menuNames;
    public boolean isDialogShown;
    public byte skipToMessageIfSeen;
    public int dialogState;
    public int dialogCount;
    public int textState;
    public int dialogY;
    public int pathWidth;
    public int pathHalfWidth;
    public int stateTimer;
    public boolean isShaking;

    private int clampY2(int y) {
        int offset;
        if (mapHeight > screenHeight) {
            if ((offset = viewCenterY - y) > 0) {
                offset = 0;
            } else if (offset < screenHeight - mapHeight) {
                offset = screenHeight - mapHeight;
            }
        } else {
            offset = (screenHeight - mapHeight) / 2;
        }
        return offset;
    }

    private void setViewOffset(int x, int y) {
        mainWindow = clampX2(x);
        centerY = clampY2(y);
    }

    private void centerOnTile(int col, int row) {
        int cellCenter = 12;
        int pad = 12;
        setViewOffset((col * 24) + cellCenter, (row * 24) + pad);
    }

    private void smoothScroll(int targetX, int targetY) {
        isMovedOnMap = true;
        int centerCol = clampX2(targetX);
        int centerRow = clampY2(targetY);
        int deltaCol = centerCol - mainWindow;
        int deltaRow = centerRow - centerY;
        if (deltaCol != 0) {
            int step = deltaCol / 2;
            if (deltaCol < 0) {
                if (step > -minScrollStep) {
                    step = -minScrollStep;
                } else if (step < -maxScrollStep) {
                    step = -maxScrollStep;
                }
            } else if (step < minScrollStep) {
                step = minScrollStep;
            } else if (step > maxScrollStep) {
                step = maxScrollStep;
            }
            mainWindow += step;
            isMovedOnMap = false;
        }
        if (deltaRow != 0) {
            int step = deltaRow / 2;
            if (deltaRow < 0) {
                if (step > -minScrollStep) {
                    step = -minScrollStep;
                } else if (step < -maxScrollStep) {
                    step = -maxScrollStep;
                }
            } else if (step < minScrollStep) {
                step = minScrollStep;
            } else if (step > maxScrollStep) {
                step = maxScrollStep;
            }
            centerY += step;
            isMovedOnMap = false;
        }
    }

    private void selectTile(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        curS.setOffset(col * 24, row * 24);
        hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
        forceRedraw = true;
    }

    private void drawTiles(Graphics g) {
        int startCol = -mainWindow / 24;
        int startRow = -centerY / 24;
        if (startRow < 0) {
            startRow = 0;
        }
        int endCol = (screenWidth - mainWindow - 1) / 24;
        int endRow = (screenHeight - centerY - 1) / 24;
        if (endRow >= mapRows) {
            endRow = mapRows - 1;
        }
        int drawX = mainWindow < 0 ? mainWindow % 24 : mainWindow;
        int drawY = centerY < 0 ? centerY % 24 : centerY;
        int flashFrame = 0;
        if (isCommandMenu) {
            flashFrame = 1;
        }
        for (int row = startRow; row <= endRow; row++) {
            int px = drawX;
            for (int col = startCol; col <= endCol; col++) {
                byte tile = mapData[col][row];
                mapTiles[tile].draw(g, px, drawY);
                hasAttacked = true;
                if (hasAttacked && moveBuffer[col][row] > 0) {
                    if (attackScore != 0) {
                        if (drawY + attackScore >= screenHeight) {
                            g.setClip(0, 0, 0, 0);
                        } else {
                            g.clipRect(px + attackScore, drawY + attackScore,
                                24 - (attackScore << 1),
                                24 - (attackScore << 1));
                        }
                    }
                    attackFlag.paintFrame(g, flashFrame, px, drawY, 0);
                    if (attackScore != 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                px += 24;
            }
            drawY += 24;
        }
    }

    private void drawLoading(Graphics g) {
        g.setFont(GameUtil.smallFont);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        String msg = "加载...";
        GameUtil.drawTextAt(g, msg, width / 2, (height - GameUtil.smallFont.getHeight()) / 2, 17);
    }

    public static int blendColor(int col0, int col1, int num, int den) {
        if (num == 0) return col0;
        if (num == den) return col1;
        int r0 = col0 & 0xFF0000;
        int g0 = col0 & 0xFF00;
        int b0 = col0 & 0xFF;
        int r = r0 + ((((col1 & 0xFF0000) - r0) * num / den) & 0xFF0000);
        int g = g0 + ((((col1 & 0xFF00) - g0) * num / den) & 0xFF00);
        int b = b0 + (((col1 & 0xFF) - b0) * num / den);
        return r | g | b;
    }

    private static int scaleColor(int col0, int a, int b) {
        int r = ((col0 & 0xFF0000) * a / b) & 0xFF0000;
        int g = ((col0 & 0xFF00) * a / b) & 0xFF00;
        int blue = ((col0 & 0xFF) * a / b);
        return r | g | blue;
    }

    private void startIntro(int introIndex, int dialogState, int dialogCount) throws Exception {
        this.dialogState = dialogState;
        this.dialogCount = dialogCount;
        if (this.dialogState == 3) {
            this.dialogState = 1;
        }
        if (this.dialogCount == 3) {
            this.dialogCount = 1;
        }
        skipToMessageIfSeen = gameMode;
        try {
            nextItemErrorMessage = new Picture("intro", introIndex);
        } catch (Exception e) {
            // 没有插图时只显示文字
        }
        lineSpace = GameUtil.boldLineHeight;
        if (nextItemErrorMessage != null) {
            textState = nextItemErrorMessage.height;
            menuCurrentIndex = 0;
            menuMaxVisible = (height - nextItemErrorMessage.height) / lineSpace;
        } else {
            textState = 0;
            menuCurrentIndex = 16;
            menuMaxVisible = height / lineSpace;
        }
        String text = null;
        switch (introIndex) {
            case 0:
                text = "\u7ea3\u738b\u7684\u79cd\u79cd\u66b4\u8650\uff0c\u6700\u7ec8\u5bfc\u81f4\u4ed6\u9677\u4e8e\u4f17\u53db\u4eb2\u79bb\u3001\u6c11\u6028\u6cb8\u817e\u7684\u5b64\u7acb\u5883\u5730\uff0c\u5546\u738b\u671d\u7684\u7edf\u6cbb\u5c8c\u5c8c\u53ef\u5371\u3002\u8fd9\u65f6\u5019\u5728\u897f\u65b9\uff0c\u4e00\u4e2a\u65b0\u5174\u7684\u56fd\u5bb6\u897f\u5468\u6b63\u5728\u5d1b\u8d77\u3002\u65f6\u673a\u6210\u719f\u540e\uff0c\u6b66\u738b\u59ec\u53d1\u5728\u59dc\u5c1a\u7684\u8f85\u4f50\u4e0b\uff0c\u7387\u9886\u5927\u519b\u8ba8\u4f10\u3002\u8fd9\u65f6\uff0c\u7ea3\u738b\u5e9f\u9edc\u4e86\u5fe0\u81e3\u5fae\u5b50\u3001\u7b95\u5b50\uff0c\u6740\u4e86\u53d4\u7236\u6bd4\u5e72\uff0c\u6b63\u548c\u59b2\u5df1\u5728\u9e7f\u53f0\u996e\u9152\u4f5c\u4e50\uff0c\u542c\u5230\u6d88\u606f\uff0c\u5306\u5fd9\u628a70\u4e07\u5974\u96b6\u7f16\u6210\u519b\u961f\uff0c\u5f00\u4e0a\u524d\u7ebf\u8fce\u6218\u2026\u2026";
                break;
            case 1:
                text = "\u95fb\u592a\u5e08\u5f81\u4f10\u897f\u5c90\uff0c\u4e91\u4e2d\u5b50\u6390\u6307\u4e00\u7b97\uff0c\u6070\u597d\u662f\u96f7\u9707\u5b50\u4e0b\u5c71\u534f\u52a9\u5468\u671d\u4e4b\u65f6\uff0c\u4e8e\u662f\u4ed6\u53eb\u6765\u96f7\u9707\u5b50\uff0c\u5429\u5490\u4ed6\u4e0b\u5c71\u53bb\u6295\u5954\u6b66\u738b\u59ec\u53d1\uff0c\u534f\u52a9\u5468\u671d\u4f10\u7ea3\u3002\u96f7\u9707\u5b50\u5c0a\u5e08\u547d\u51fa\u6d1e\uff0c\u5c06\u98ce\u96f7\u7fc5\u4e00\u5c55\uff0c\u9877\u523b\u95f4\u5c31\u6765\u5230\u4e86\u897f\u5c90\u2026\u2026";
                break;
            default:
                break;
        }
        menuNames = wrapText(text, width, GameUtil.boldFont);
        unitSpellCount = height - lineSpace;
        dialogIndex = 0;
        isDialogShown = false;
        game.clearKeys();
        gameMode = 3;
    }

    private void startText(String text) {
        skipToMessageIfSeen = gameMode;
        menuNames = wrapText(text, width, GameUtil.boldFont);
        menuCurrentIndex = 16;
        isDialogShown = false;
        dialogState = 3;
        dialogCount = 3;
        textState = 0;
        lineSpace = GameUtil.boldLineHeight;
        menuMaxVisible = height / lineSpace;
        unitSpellCount = height - lineSpace;
        dialogIndex = 0;
        game.clearKeys();
        gameMode = 3;
    }

    private void updateText() {
        if (isDialogShown) {
            menuCurrentIndex--;
            if (menuCurrentIndex < 0) {
                menuCurrentIndex = 0;
                gameMode = skipToMessageIfSeen;
                nextItemErrorMessage = null;
                menuNames = null;
                return;
            }
        } else {
            if ((dialogState == 2 && menuCurrentIndex < 40)
                    || (dialogState != 2 && menuCurrentIndex < 16)) {
                menuCurrentIndex++;
            } else {
                unitSpellCount--;
                if (unitSpellCount < textState) {
                    unitSpellCount = textState + lineSpace;
                    dialogIndex++;
                }
            }
            if (game.isKeyHeld(16) || dialogIndex >= menuNames.length || game.isKeyHeld(FLAG_TOP)) {
                isDialogShown = true;
                if (nextItemErrorMessage == null
                        && dialogIndex >= menuNames.length) {
                    menuCurrentIndex = 0;
                } else {
                    if (dialogCount == 2) {
                        menuCurrentIndex = 40;
                    } else {
                        menuCurrentIndex = 16;
                    }
                }
            }
        }
    }

    private void drawText(Graphics g) {
        g.setFont(GameUtil.boldFont);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (nextItemErrorMessage != null) {
            int maxStage = 16;
            //背景渐隐渐现
            if (!isDialogShown
                    && ((dialogState == 2 && menuCurrentIndex >= 40)
                    || (dialogState != 2 && menuCurrentIndex >= 16))) {
                nextItemErrorMessage.draw(g, 0, 0);
            } else {
                if ((dialogCount == 2 && isDialogShown)
                        || (dialogState == 2 && !isDialogShown)) {
                    drawRotatingBar(g, menuCurrentIndex, 40, 0, nextItemErrorMessage, 0, 0, 3);
                } else if ((dialogCount == 3 && isDialogShown)
                        || (dialogState == 3 && !isDialogShown)) {
                    nextItemErrorMessage.draw(g, 0, 0);
                    int blend = 255 * (maxStage - menuCurrentIndex) / maxStage << 24;
                    GameUtil.fillColorRect(g, blend, 0, 0, nextItemErrorMessage.width,
                        nextItemErrorMessage.height);
                } else {
                    nextItemErrorMessage.draw(g, 0, 0);
                    if (isDialogShown) {
                        if (dialogCount == 1 && menuCurrentIndex <= maxStage) {
                            drawFade(g, 0, maxStage - menuCurrentIndex, maxStage, 0, 0, 0, 0, width,
                                    height);
                        }
                    } else {
                        //显示模式
                        if (dialogState == 0) {
                            //显示从白到透明
                            if (menuCurrentIndex <= maxStage) {
                                drawFade(g, 0xFFFFFF, menuCurrentIndex, maxStage, 1, 0, 0, 0,
                                        width, height);
                            }
                        } else if (dialogState == 1) {
                            //显示从黑到透明
                            if (menuCurrentIndex <= maxStage) {
                                drawFade(g, 0, menuCurrentIndex, maxStage, 1, 0, 0, 0, width,
                                        nextItemErrorMessage.height);
                            }
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, width, height);
        int texth = menuCurrentIndex;
        if (isDialogShown && dialogCount == 2) {
            texth -= 24;
            if (texth < 0) texth = 0;
        }
        int drawY = unitSpellCount;
        for (int i = dialogIndex;
             i < dialogIndex + menuMaxVisible && i < menuNames.length && drawY < height - lineSpace;
             i++, drawY += lineSpace) {
            int high = lineSpace;
            if (drawY < textState + lineSpace) {
                high = drawY - textState;
            } else if (drawY + lineSpace > height - lineSpace) {
                high = height - lineSpace - drawY;
            }
            int color = 0xDFE0CA;
            if (high < lineSpace) {
                color = scaleColor(color, high, lineSpace);
            }
            if (isDialogShown) {
                color = blendColor(0, color, texth, 16);
            }
            g.setColor(color);
            GameUtil.drawTextAt(g, menuNames[i], halfWidth, drawY + 3, 17);
        }
        if (!isDialogShown) {
            drawStatusIcon(g, FLAG_TOP, 2, height);
        }
    }

    private void drawBackdrop(Graphics g) {
        switch (dialogType) {
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                break;
            default:
                break;
        }
    }

    private void drawMusicPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        GameUtil.drawTextAt(g, "是否开启音乐", width >> 1, height >> 1, 17);
        GameUtil.drawTextAt(g, "是", 10, height, 36);
        GameUtil.drawTextAt(g, "否", width - 10, height, 40);
    }

    public final void paint(Graphics g) {
        if (gameMode == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setFont(GameUtil.smallFont);
            g.setColor(0);
            g.drawString("加载", width / 2, (height / 2) - 1, 33);
            int h = height / 18;
            if (h < 12) {
                h = 12;
            }
            int y = (height / 2) + 1;
            g.setColor(13553358);
            ImageUtil.fillRoundRect(g, 1, y, width - 2, h);
            g.setColor(2370117);
            ImageUtil.fillRoundRect(g, 2, y + 2,
                (percent * (width - 6)) / 100, h - 4);
            return;
        }
        if (gameMode == 3) {
            drawText(g);
            return;
        }
        if (gameMode == 20) {
            drawMusicPrompt(g);
            return;
        }
        if (isRecruitAnimating) {
            drawLoading(g);
            return;
        }
        if (isGameOver) {
            if (menuCurrentIndex >= 16) {
                if (battleState == 11 || battleState == 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    return;
                }
                drawLoading(g);
            } else {
                drawFade(g, 0, menuCurrentIndex, 16, 0, 0, 0, 0, width, height);
            }
            return;
        }
        if (gameMode == 0) {
            drawBackdrop(g);
        } else if (battleState == 14) {
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        } else if (battleState == 10 && stateTimer >= 1) {
            drawLoading(g);
        } else if (battleState != 11 || isGameOver) {
            g.setClip(0, 0, screenWidth, screenHeight);//限定绘制范围
            if (lastKey < screenWidth || mapHeight < screenHeight) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);//以黑色填充
            }
            if (isShaking) {
                int x = GameUtil.nextRandom() % 10;
                int y = GameUtil.nextRandom() % 4;
                g.translate(x, y);//移动坐标系
                drawTiles(g);
                g.translate(-x, -y);
            } else {
                drawTiles(g);
            }
            int n = unitList.size();
            for (int i = 0; i < n; i++) {//画单位
                Unit u = (Unit) unitList.elementAt(i);
                if (u.state2 != 3 && u != hoverObject) u.paint(g, mainWindow, centerY);
            }
            n = unitList.size();
            for (int i = 0; i < n; i++) {//画血条
                ((Unit) unitList.elementAt(i)).drawHealth(g, mainWindow, centerY);
            }
            //画选中单位的移动路线
            if (pathList != null) {
                g.setColor(14745682);
                int t = 12 + (pathWidth / 4);
                int f = 24 - t;
                int n2 = pathList.size();
                for (int i = 0; i < n2; i++) {
                    short[] next;
                    short[] previt;
                    short[] it = (short[]) pathList.elementAt(i);
                    int x = it[0] * 24 + mainWindow;
                    int y = it[1] * 24 + centerY;
                    int cx = x + 12, cy = y + 12;
                    if (i != 0) {
                        previt = (short[]) pathList.elementAt(i - 1);
                        if (previt[0] == it[0] + 1) {
                            g.fillRect(x + f, cy - pathHalfWidth, t, pathWidth);
                        } else if (previt[0] == it[0] - 1) {
                            g.fillRect(x, cy - pathHalfWidth, t, pathWidth);
                        } else if (previt[1] == it[1] + 1) {
                            g.fillRect(cx - pathHalfWidth, y + f, pathWidth, t);
                        } else if (previt[1] == it[1] - 1) {
                            g.fillRect(cx - pathHalfWidth, y, pathWidth, t);
                        }
                    }
                    if (i == n2 - 1) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        shadowSprite.paintCurrent(g, cx, cy, 3);
                    } else {
                        next = (short[]) pathList.elementAt(i + 1);
                        if (next[0] == it[0] + 1) {
                            g.fillRect(x + f, cy - pathHalfWidth, t, pathWidth);
                        } else if (next[0] == it[0] - 1) {
                            g.fillRect(x, cy - pathHalfWidth, t, pathWidth);
                        } else if (next[1] == it[1] + 1) {
                            g.fillRect(cx - pathHalfWidth, y + f, pathWidth, t);
                        } else if (next[1] == it[1] - 1) {
                            g.fillRect(cx - pathHalfWidth, y, pathWidth, t);
                        }
                    }
                }
            }
            if (hoverObject != null) {
                hoverObject.paint(g, mainWindow, centerY);
                hoverObject.drawHealth(g, mainWindow, centerY);
            }
            if (curInput) {
                curS.paintCurrent(g, mainWindow + 12, centerY + 12, 3);
            }
            //游戏界面的特效
            n = effectList.size();
            for (int i = 0; i < n; i++) {
                AnimatedUnit su = (AnimatedUnit) effectList.elementAt(i);
                su.paint(g, mainWindow, centerY + su.bounce);
            }
            g.setClip(0, 0, width, height);
            int toph = height - PANEL_HEIGHT;
            if (cursorSize > 0) {
                ImageUtil.drawPanel(g, 0, toph, screenWidth, PANEL_HEIGHT, 14);
                g.setClip(0, 0, width, height);
            }
            int pad = (PANEL_HEIGHT - 24) >> 1;
            int boxSize = 24 + pad * 2;
            int boxX = width - boxSize;
            int top = toph + cursorSize;
            if (shadowFile) {
                shadowFile = false;
                ImageUtil.drawGradientBar(g, 0, top, boxX + 1, PANEL_HEIGHT, 0, 5779975,
                        palette[colorIndices[pageId]], cursorSize, PANEL_HEIGHT);
                int textY = height - PANEL_HEIGHT / 2 + cursorSize;
                int ddx = 10;
                if (screenWidth <= 120) {
                    ddx = 4;
                }
                moneyIcon.paintFrame(g, 1, ddx, textY, 6);
                int textX = ddx + (moneyIcon.width + 1);
                if (aiEnabled[pageId] == 1) {
                    GameUtil.drawText(g, "" + unitState[pageId], textX, textY, 1, 6);
                } else {
                    GameUtil.drawText(g, "- - -", textX, textY, 1, 6);
                }
                g.setClip(0, 0, width, height);
            }
            Unit cursorUnit;
            if (curInput && pad > 0 && (cursorUnit = findUnitAt(cursorCol, cursorRow, (byte) 0)) != null) {
                if (pad > 0) {
                    //上屏单位名字框
                    drawFrame(g, boxX - boxSize - 18, top - PANEL_HEIGHT - 2, boxSize * 2 + 20, PANEL_HEIGHT);
                }
                g.setColor(palette[colorIndices[cursorUnit.team]]);
                GameUtil.drawTextAt(g, cursorUnit.name, boxX - 5, top - PANEL_HEIGHT + 4, 17);
            }
            if (forceRedraw) {
                forceRedraw = false;
                if (pad > 0) {
                    //地形框
                    drawFrame(g, boxX, top, boxSize, PANEL_HEIGHT);
                }
                int swap = boxX + pad;
                int t2 = top + pad;
                mapTiles[mapData[cursorCol][cursorRow]]
                        .draw(g, swap, t2);

                GameUtil.drawText(g,
                        "."
                                + TILE_SCORES[getTileType(
                                cursorCol, cursorRow)],
                        swap + 24, t2 + 24, 0, 40);
                if (pad == 0) {
                    g.setColor(0);
                    g.drawRect(swap, t2, 24, 24);
                }
            }
            if (battleState == 6 && units[activeIndex].state2 != 4) {
                int yy = 0;
                if (cursorRow * 24 <= screenHeight / 2 - 24) {
                    yy = screenHeight - dialogSprite.height - dialogY + 2;
                }
                drawUnitComparison(g, hoverObject,
                        units[activeIndex], yy);
            }
        } else {
            String s = "游戏结束";
            g.setClip(0, 0, width, height);
            g.setFont(GameUtil.smallFont);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (resultType == 0) {
                g.setColor(16777215);
                int y = halfHeight - GameUtil.smallFont.getHeight() / 2;
                GameUtil.drawTextAt(g, s, halfWidth, y, 17);
            }
        }
        if (isCurrentGame()) {
            if (selectedObj) {
                drawStatusIcon(g, FLAG_BOTTOM, 1, screenHeight);
            }
            if (generalDead) {
                drawStatusIcon(g, FLAG_TOP, 0, screenHeight);
            }
            if (gameMode == 1 && (aiEnabled[pageId] == 0 || battleState == 0) && battleState != 11) {
                drawStatusIcon(g, FLAG_TOP, 3, screenHeight);
            }
        }
        if (fadingOut || fadingIn) {
            drawFade(g, 0, fadeStep, 16, fadingOut ? 0 : 1, 0, 0, 0, width, height);
        }
    }

    //画带边框的面板
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(4344163);
        g.fillRect(x, y, w, h);
        g.setColor(16115637);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(4344163);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }
}
