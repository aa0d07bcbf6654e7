public final class BattleBoard extends HelpText {

    public int rectH;
    public byte hintState;
    public int index;
    public byte phase;
    public long currentTime;
    public int stage;
    public boolean aiEnabled;
    public long taskEndTime;
    public byte currentPlayer;
    public short mapSeed;
    public Unit[] leaders;
    public Unit[][] unitGrid;
    public int[] unitCounts;
    public byte gameState;
    public boolean retreatStarted;
    public int hintTimer;
    public int checkpoint;
    public Widget helpScrollWidget;
    public boolean battleActive;
    public int pendingCount;
    public boolean inputLocked;
    public boolean fadeIn;
    public Element currentElement;
    public int bgm;
    public int cheatRound;
    public int delay;
    public Widget frmWidget;
    public Unit hovered;
    public int gfxFleeTimer;
    public boolean isBattlePaused;
    public int prevX;
    public int menuPage;
    public int baseCmd;
    public boolean timerActive;
    public long timerDuration;
    public long timerStart;

    private void updateScript() throws Exception {
        if (delay > 0) {
            delay--;
            if (delay > 0) {
                return;
            }
        }

        if (this.isBattlePaused) {
            if (gfxFleeTimer == 0) {
                retreatStarted = true;
                hintTimer = 0;
                phase = 11;
                gfxFleeTimer = 1;
            }
            return;
        }

        if (gameState != 1 || gfxFleeTimer == -1) {
            return;
        }

        // wait until the camera has reached the target tile
        if (prevX != -1) {
            if (!isCameraOnTile(prevX, menuPage)) {
                return;
            }
            prevX = -1;
            menuPage = -1;
        }

        if (stage != 5) {
            if (phase != 11) {
                // any player unit in status 3 forces a retreat
                int noRetreat = 1;
                for (int i = 0; i < unitCounts[0]; ++i) {
                    if (unitGrid[0][i].status == 3) {
                        noRetreat = 0;
                        break;
                    }
                }
                if (noRetreat == 0) {
                    retreat();
                    return;
                }
            }
        } else if (phase != 11 && countUnits(-1, -1, (byte) 0) == 0) {
            createPanel("\u6211\u4e5f\u4e0d\u7528\u8ffd\u8d76\uff0c\u89c1\u5230\u5e08\u53d4\u548c\u7687\u5144\uff0c\u80af\u5b9a\u8fd8\u4f1a\u9047\u5230\u4ed6\u4eec\uff0c\u6b64\u65f6\u6211\u5e94\u5148\u53bb\u897f\u5c90\u519b\u4e2d\u62a5\u9053\u3002",
                    (byte) 2, (byte) 4);
            setDelay(5);
            endTask();
            return;
        }

        switch (stage) {
        case 0:
            // campaign 1
            switch (gfxFleeTimer) {
            case 0:
                gfxFleeTimer++;
                break;
            case 1:
                game.show(frmWidget);
                setDelay(10);
                gfxFleeTimer++;
                break;
            case 2:
                fadeIn = true;
                gfxFleeTimer++;
                break;
            case 3:
                gfxFleeTimer++;
                break;
            case 4:
                setDelay(15);
                bgm = 12;
                Unit.speed = Unit.defaultSpeed;
                gfxFleeTimer++;
                break;
            case 5:
                createPanel(
                        "\u59b2\u5df1\uff0c\u4f60\u8fd9\u5996\u5b7d\uff0c\u8ff7\u60d1\u7ea3\u738b\u6b8b\u5bb3\u767e\u59d3\uff0c\u5feb\u62ff\u547d\u6765\uff01",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer++;
                break;
            case 6:
                createPanel(
                        "\u54fc\uff0c\u59dc\u5c1a\uff0c\u4f60\u8fd9\u8001\u5934\u5904\u5904\u4e0e\u6211\u4e3a\u654c\uff0c\u4eca\u65e5\u5c31\u8ba9\u4f60\u5c1d\u5c1d\u6211\u7684\u5389\u5bb3\u3002",
                        (byte) 0, (byte) 4);
                setDelay(5);
                gfxFleeTimer++;
                break;
            case 7:
                Unit.spawn((byte) 3, (byte) 0, 6, 11).moveTo(6, 9,
                        false);
                Unit.spawn((byte) 0, (byte) 0, 9, 11).moveTo(9, 7,
                        false);
                Unit.spawn((byte) 2, (byte) 0, 7, 11).moveTo(7, 8,
                        false);
                setDelay(15);
                gfxFleeTimer++;
                break;
            case 8:
                setTarget(4, 2);
                setDelay(15);
                break;
            case 9:
                Unit.spawn((byte) 3, (byte) 1,
                        4, 0).moveTo(4, 3, false);
                Unit.spawn((byte) 3, (byte) 1,
                        6, 0).moveTo(6, 3, false);
                Unit.spawn((byte) 2, (byte) 1,
                        4, 0).moveTo(4, 2, false);
                setDelay(20);
                gfxFleeTimer++;
                break;
            case 10:
                setTarget(leaders[0].gridX, leaders[0].gridY);
                setDelay(15);
                resetScene();
                break;
            case 11:
                if (pendingCount == 0) {
                    checkpoint = 0;
                    gfxFleeTimer++;
                }
                break;
            case 12:
                if (currentPlayer == 0 && phase == 1
                        && cheatRound == 0) {
                    checkpoint = 1;
                    gfxFleeTimer++;
                }
                break;
            case 13:
                if (currentPlayer == 0 && hovered != null) {
                    checkpoint = 2;
                    gfxFleeTimer++;
                }
                break;
            case 14:
                if (currentPlayer == 0 && hovered != null) {
                    checkpoint = 3;
                    gfxFleeTimer++;
                }
                break;
            case 15:
                if (countUnits(-1, 2, (byte) 0) >= 3) {
                    checkpoint = 4;
                    gfxFleeTimer = 16;
                } else if (mapSeed >= 1) {
                    gfxFleeTimer += 1;
                }
                break;
            case 16:
                if (mapSeed >= 2) {
                    checkpoint = 5;
                    gfxFleeTimer++;
                }
                break;
            case 17:
                checkpoint = 6;
                gfxFleeTimer += 1;
                break;
            case 18:
                if (phase == 1 && currentPlayer == 0) {
                    checkpoint = 7;
                    gfxFleeTimer += 1;
                }
                break;
            case 19:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 20;
                }
                break;
            case 20:
                endTask();
                break;
            }
            break;
        case 1:
            // campaign 2
            switch (gfxFleeTimer) {
            case 0:
                game.show(frmWidget);
                setDelay(5);
                gfxFleeTimer = 1;
                break;
            case 1:
                fadeIn = true;
                setTarget(leaders[0].gridX,
                        leaders[0].gridY);
                setDelay(15);
                break;
            case 2:
                createPanel(
                        "\u63a2\u5b50\u56de\u62a5\uff0c\u95fb\u4ef2\u5df2\u7ecf\u5e26\u4e09\u5341\u4e07\u7684\u4eba\u9a6c\u5728\u5357\u95e8\u5b89\u8425\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel(
                        "\u6211\u5728\u671d\u6b4c\u7684\u65f6\u5019\u6ca1\u6709\u89c1\u8fc7\u592a\u5e08\uff0c\u4eca\u5929\u4ed6\u9886\u5175\u6765\u6b64\uff0c\u6211\u8981\u53bb\u4f1a\u4f1a\u4ed6\uff0c\u770b\u4ed6\u519b\u961f\u7eaa\u6cd5\u5982\u4f55\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 4;
                break;
            case 4:
                gfxFleeTimer = 5;
                break;
            case 5:
                resetScene();
                gfxFleeTimer = 6;
                break;
            case 6:
                setDelay(5);
                gfxFleeTimer = 7;
                break;
            case 7:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 8;
                }
                break;
            case 8:
                endTask();
                break;
            }
            break;
        case 2:;
            // campaign 3
            switch (gfxFleeTimer) {
            case 0:
                game.show(frmWidget);
                setDelay(5);
                gfxFleeTimer = 1;
                break;
            case 1:
                fadeIn = true;
                selectTile(leaders[0].gridX,
                        leaders[0].gridY);
                setDelay(15);
                gfxFleeTimer++;
                break;
            case 2:
                createPanel(
                        "\u95fb\u4ef2\u5e26\u5175\u7684\u6c34\u5e73\u679c\u7136\u975e\u540c\u5c0f\u53ef\uff0c\u53ea\u53ef\u60dc\u7ea3\u738b\u65e0\u5fb7\uff0c\u5546\u671d\u7684\u5929\u6570\u5df2\u5230\uff0c\u6211\u4eec\u8981\u8f85\u4f50\u6b66\u738b\u5e73\u5b9a\u653b\u4e0b\u671d\u6b4c\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel(
                        "\u4e1e\u76f8\u6682\u4e14\u4f11\u606f\u51e0\u65e5\u518d\u4e0e\u4ed6\u4ea4\u6218\uff0c\u5b9a\u80fd\u6218\u80dc\u95fb\u4ef2\uff0c\u5982\u679c\u80fd\u4e58\u80dc\u52ab\u8425\uff0c\u632b\u5176\u524d\u950b\uff0c\u4e00\u5b9a\u53ef\u4ee5\u6218\u80dc\u95fb\u4ef2\u5927\u519b\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 4;
                break;
            case 4:
                createPanel(
                        "\u4e1e\u76f8\u5728\u6b64\u4f11\u606f\uff0c\u770b\u6211\u5e26\u4eba\u53bb\u4e0e\u4ed6\u4ea4\u6218\u3002",
                        (byte) 3, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 5;
                break;
            case 5:
                resetScene();
                setDelay(5);
                gfxFleeTimer = 6;
                break;
            case 6:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 7;
                }
                break;
            case 7:
                endTask();
                break;
            }
            break;
        case 3:
            // campaign 4
            switch (gfxFleeTimer) {
            case 0:
                setDelay(5);
                gfxFleeTimer = 1;
                break;
            case 1:
                game.show(frmWidget);
                setDelay(17);
                fadeIn = true;
                gfxFleeTimer = 2;
                break;
            case 2:
                createPanel(
                        "\u6211\u519b\u5df2\u7ecf\u4f11\u606f\u4e863\u65e5\uff0c\u4eca\u65e5\u8981\u548c\u95fb\u4ef2\u4e00\u51b3\u96cc\u96c4\uff0c\u54ea\u5412\u3001\u6768\u622c\uff0c\u4f60\u4eec\u4e14\u968f\u6211\u4e00\u540c\u51fa\u6218\u3002",
                        (byte) 1, (byte) 4);
                setDelay(8);
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel("\u662f\uff0c\u5e08\u53d4\u3002", (byte) 3, (byte) 4);
                gfxFleeTimer = 4;
                break;
            case 4:
                createPanel("\u662f\uff0c\u5e08\u53d4\u3002", (byte) 6, (byte) 4);
                gfxFleeTimer = 5;
                setDelay(5);
                break;
            case 5:
                resetScene();
                setDelay(15);
                gfxFleeTimer = 6;
                break;
            case 6:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    setDelay(15);
                    gfxFleeTimer = 7;
                    battleActive = false;
                }
                break;
            case 7:
                endTask();
                break;
            }
            break;
        case 4:
            // campaign 5
            switch (gfxFleeTimer) {
            case 0:
                setDelay(5);
                gfxFleeTimer = 1;
                break;
            case 1:
                game.show(frmWidget);
                fadeIn = true;
                setDelay(10);
                gfxFleeTimer = 2;
                break;
            case 2:
                setDelay(15);
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel(
                        "\u4eca\u65e5\u65d7\u5f00\u5f97\u80dc\uff0c\u6211\u4eec\u5fc5\u987b\u4e58\u80dc\u8ffd\u51fb\uff0c\u4e0d\u80fd\u7ed9\u95fb\u592a\u5e08\u4e00\u70b9\u673a\u4f1a\uff0c\u6768\u622c\uff0c\u4f60\u5e26\u4eba\u53bb\u5c06\u95fb\u4ef2\u519b\u961f\u7684\u884c\u7cae\u70e7\u6bc1\uff0c\u6211\u4eec\u4ece\u524d\u9762\u4f6f\u653b\uff0c\u5fc5\u80fd\u5f97\u624b\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 4;
                break;
            case 4:
                createPanel("\u672b\u5c06\u8fd9\u5c31\u5e26\u5175\u524d\u5f80\uff0c\u4e1e\u76f8\u653e\u5fc3\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 5;
                break;
            case 5:
                resetScene();
                gfxFleeTimer = 6;
                break;
            case 6:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 7;
                }
                break;
            case 7:
                createPanel(
                        "\u4e0d\u597d\uff0c\u6211\u519b\u7cae\u8349\u88ab\u70e7\uff0c\u5927\u8425\u96be\u7acb\uff0c\u4eca\u65e5\u9700\u901f\u901f\u64a4\u9000\uff0c\u91cd\u632f\u65d7\u9f13\u540e\u518d\u5e73\u5b9a\u8fd9\u4e9b\u53db\u8d3c\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                battleActive = false;
                gfxFleeTimer = 8;
                break;
            case 8:
                endTask();
                break;
            }
            break;
        case 5:
            // campaign 6
            switch (gfxFleeTimer) {
            case 0:
                setDelay(5);
                gfxFleeTimer = 1;
                break;
            case 1:
                game.show(frmWidget);
                fadeIn = true;
                setDelay(10);
                gfxFleeTimer = 2;
                break;
            case 2:
                setDelay(15);
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel(
                        "\u5e08\u5085\u547d\u6211\u4e0b\u5c71\u8f85\u4f50\u5468\u671d\uff0c\u5e78\u597d\u8fd9\u5c31\u9047\u5230\u8d25\u5175\uff0c\u6211\u4e14\u4e0a\u524d\u5927\u6218\u4e00\u756a\uff0c\u4e5f\u7b97\u7acb\u4e2a\u5c0f\u529f\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 4;
                break;
            case 4:
                findUnitAt(19, 10, (byte) 0).moveTo(10, 10,
                        false);
                setDelay(15);
                gfxFleeTimer = 5;
                break;
            case 5:
                createPanel(
                        "\u4e0d\u597d\uff0c\u8f9b\u73af\uff0c\u4f60\u770b\u524d\u9762\u98de\u6765\u4e00\u4eba\uff0c\u751a\u662f\u51f6\u6076\uff0c\u4f60\u53ef\u8981\u5c0f\u5fc3\u3002",
                        (byte) 4, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 6;
                break;
            case 6:
                createPanel("\u54ea\u91cc\u8d70\uff0c\u5403\u6211\u4e00\u62db\uff01", (byte) 6, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 7;
                break;
            case 7:
                setTarget(6, 6);
                createPanel("\u592a\u5e08\u5148\u884c\u64a4\u5175\uff0c\u672b\u5c06\u4e0a\u524d\u62b5\u6321\u3002",
                        (byte) 5, (byte) 4);
                setDelay(5);
                break;
            case 8:
                findUnitAt(6, 6, (byte) 0).moveTo(6, 0,
                        false);
                setDelay(15);
                gfxFleeTimer = 9;
                break;
            case 9:
                findUnitAt(6, 0, (byte) 0).remove();
                setDelay(5);
                gfxFleeTimer = 10;
                break;
            case 10:
                resetScene();
                gfxFleeTimer = 11;
                break;
            case 11:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 12;
                }
                break;
            case 12:
                createPanel(
                        "\u54c8\u54c8\uff0c\u5546\u671d\u5927\u519b\u4e5f\u4e0d\u8fc7\u5982\u6b64\uff0c\u5f85\u6211\u53bb\u89c1\u5e08\u53d4\u548c\u7687\u5144\uff0c\u518d\u6765\u6740\u4e2a\u75db\u5feb\u3002",
                        (byte) 2, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 13;
                break;
            case 13:
                endTask();
                break;
            }
            break;
        case 6:
            // campaign 7
            switch (gfxFleeTimer) {
            case 0:
                game.show(frmWidget);
                setDelay(15);
                gfxFleeTimer = 1;
                break;
            case 1:
                fadeIn = true;
                setDelay(15);
                gfxFleeTimer = 2;
                break;
            case 2:
                createPanel(
                        "\u4eca\u65e5\u80fd\u987a\u5229\u52ab\u8425\uff0c\u632b\u95fb\u592a\u5e08\u7684\u950b\u9510\uff0c\u90fd\u662f\u5404\u4f4d\u7684\u529f\u52b3\uff0c\u4e5f\u662f\u6211\u6b66\u738b\u7684\u793e\u7a37\u4e4b\u798f\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 3;
                break;
            case 3:
                setTarget(1, 14);
                setDelay(15);
                break;
            case 4:
                Unit.spawn((byte) 10, (byte) 0, 1, 14)
                        .moveTo(7, 13, false);
                setDelay(15);
                gfxFleeTimer = 5;
                break;
            case 5:
                createPanel(
                        "\u5e08\u53d4\uff0c\u5f1f\u5b50\u4e43\u7ec8\u5357\u5c71\u7389\u67f1\u6d1e\u4e91\u4e2d\u5b50\u95e8\u4e0b\u96f7\u9707\u5b50\uff0c\u4eca\u65e5\u5949\u5e08\u547d\u4e0b\u5c71\uff0c\u4e00\u662f\u5e2e\u5e08\u53d4\u7acb\u529f\uff0c\u4e8c\u4e5f\u662f\u4e0e\u6211\u7687\u5144\u76f8\u89c1\u3002",
                        (byte) 2, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 6;
                break;
            case 6:
                createPanel(
                        "\u542c\u5148\u738b\u8bf4\u51fa\u4e94\u5173\u65f6\u5c31\u662f\u9047\u5230\u96f7\u9707\u5b50\u6551\u62a4\uff0c\u4eca\u65e5\u4f60\u80fd\u6765\u8f85\u4f50\u5468\u671d\uff0c\u5b9e\u5728\u662f\u6b66\u738b\u6d2a\u798f\u3002\u4eca\u65e5\u5c31\u4e0e\u6211\u519b\u4e00\u540c\u51fa\u5f81\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 7;
                break;
            case 7:
                createPanel("\u5f1f\u5b50\u9075\u547d\uff01", (byte) 2, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 8;
                break;
            case 8:
                gfxFleeTimer = 9;
                break;
            case 9:
                resetScene();
                setDelay(10);
                gfxFleeTimer = 10;
                break;
            case 10:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(30);
                    gfxFleeTimer = 11;
                }
                break;
            case 11:
                setTarget(19, 11);
                break;
            case 12:
                Unit.spawn((byte) 3, (byte) 1, 20, 10)
                        .moveTo(14, 10, false);
                Unit.spawn((byte) 2, (byte) 1, 19, 11)
                        .moveTo(14, 11, false);
                Unit.spawn((byte) 2, (byte) 1, 20, 11)
                        .moveTo(15, 11, false);
                Unit.spawn((byte) 1, (byte) 1, 19, 10)
                        .moveTo(13, 10, false);
                setDelay(20);
                gfxFleeTimer = 13;
                break;
            case 13:
                aiEnabled = true;
                battleActive = true;
                gfxFleeTimer = 14;
                break;
            case 14:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(15);
                    gfxFleeTimer = 15;
                }
                break;
            case 15:
                battleActive = true;
                showNarration(
                        "\u95fb\u4ef2\u5175\u8d25\u897f\u5c90\u5c71\u4e03\u5341\u91cc\uff0c\u6574\u987f\u4eba\u9a6c\uff0c\u635f\u5931\u60e8\u91cd\u3002\u592a\u5e08\u95f7\u95f7\u4e0d\u4e50\uff0c\u5de6\u601d\u53f3\u60f3\uff0c\u51b3\u5b9a\u53bb\u62dc\u8bbf\u9053\u53cb\uff0c\u5bfb\u627e\u63f4\u624b\uff0c\u53c8\u4e00\u573a\u6076\u6218\u5728\u6240\u96be\u514d\u3002");
                gfxFleeTimer = 16;
                break;
            case 16:
                baseCmd = 0;
                hintState = 1;
                phase = 14;
                gfxFleeTimer = 17;
                break;
            }
            break;
        }
        hovered = null;
    }

    private void resetScene() {
        frmWidget = null;
        bgm = 12;
        Unit.speed = Unit.defaultSpeed;
        helpScrollWidget.setFlag((byte) 0, true);
        helpScrollWidget.setFlag((byte) 1, false);
        game.show(helpScrollWidget);
        this.aiEnabled = true;
        this.battleActive = true;
        this.inputLocked = false;
    }

    private void setTarget(int tx, int ty) {
        prevX = tx;
        menuPage = ty;
        selectTile(tx, ty);
        gfxFleeTimer++;
    }

    private void endTask() {
        game.show(createButton(null, "\u4efb\u52a1\u7ed3\u675f", this.rectH, 3000));
        taskEndTime = currentTime;
        gfxFleeTimer = -1;
        baseCmd = 0;
        phase = 10;
    }

    private void retreat() {
        this.isBattlePaused = true;
        gfxFleeTimer = 0;
        setDelay(20);
    }

    public final void startTimer(int duration) {
        timerActive = true;
        timerDuration = duration;
        timerStart = currentTime;
    }
}
