import java.util.Vector;

/**
 * Battle screen: holds the map state and the in-battle menus, and handles
 * the events those menus send back.
 */
public final class BattleBoard extends HelpText {
	public int screenWidth;
	public int screenHeight;
	public int cameraMaxX;
	public int centerY;
	public byte phase2;
	public byte mode;
	public static String[] itemDescriptions = {"增加兵力（生命）60点，不足60则补满",
			"增加防御力5点", "增加攻击力5点"};
	public static short[] unitCosts = {100, 150, 300};
	public String[] mainMenuItems = {"新游戏", "继续游戏", "游戏设置", "帮助", "关于", "退出"};
	public Icon[] buttonImages;
	public String[] onOffLabels = {"开", "关"};
	public static final byte[][] frameSequences = {{0, 1}, {2, 3, 4}, {0, 1}, {5}};
	public static final int[] palette = {10526880, 26054, 15204434, 39473, 16754};
	public AnimatedUnit[] manSprites;
	public int frameIndex;
	public AnimatedUnit activeSprite;
	public AnimatedUnit borderSprite;
	public AnimatedUnit cursorSprite;
	public int cursorX;
	public int cursorY;
	public byte[][] map;
	public byte phase;
	public byte previousPhase;
	public long currentTime;
	public int stage;
	public int targetIndex;
	public Unit[] targets;
	public Unit selectedUnit;
	public int originX;
	public int originY;
	public byte[][] moveBuffer;
	public boolean phase2Done;
	public boolean phase2Active;
	public Vector units;
	public long elapsedTime;
	public byte turnState;
	public byte[] colorIndices;
	public byte currentPlayer;
	public int[] cameraPos;
	public byte[] autoPlay2;
	public MenuWidget mainWindow;
	public boolean targetSelecting;
	public boolean currentActive;
	public boolean redraw;
	public boolean participationFlag;
	public MenuWidget helpDialog;
	public MenuWidget helpText;
	public MenuWidget helpBody;
	public MenuWidget endTurnDialog;
	public MenuWidget gameMenuList;
	public MenuWidget dialog;
	public MenuWidget rulesButton;
	public boolean isAnimating;
	public boolean switchRole;
	public MenuWidget settingsDialog;
	public MenuWidget bottomFont;
	public MenuWidget headerFont;
	public MenuWidget footerFont;
	public MenuWidget recruitList;
	public MenuWidget hintFont;
	public MenuWidget itemDialog;
	public MenuWidget itemSlot;
	public MenuWidget captionFont;
	public MenuWidget itemName;
	public MenuWidget bottomBar;
	public MenuWidget goldFont;
	public MenuWidget foodFont;
	public MenuWidget troopFont;
	public String stageTitle;
	public String[] saveNames;
	public byte[] ownerIndexes;
	public MenuWidget nameFont;
	public MenuWidget rankFont;
	public MenuWidget recordLabel;
	public MenuWidget costFont;
	public MenuWidget scoreWidget;
	public MenuWidget debugWidget;
	public MenuWidget overwriteDialog;
	public boolean dirty;
	public Unit cursorUnit;
	public boolean busy;

	public final void handleCommand(MenuWidget eventSource, int selectedCell, String eventText, byte eventType) throws Exception {
		if (eventSource == this.mainWindow && eventType == 1) {
			if (this.phase == 3) {
				// Put the unit back on its starting tile and show its move range again.
				this.selectedUnit.setPosition(this.originX, this.originY);
				this.selectedUnit.floodMoveRange(this.moveBuffer);
				this.beginAttack(this.selectedUnit);
				this.redraw = true;
			}
			return;
		}
		if (eventSource == this.scoreWidget) {
			if (eventType == 0) {
				this.canvas.stopLoop();
				return;
			}
			this.scoreWidget = null;
			return;
		}
		if (eventSource == this.debugWidget) {
			if (eventType == 0) {
				this.resetTurnState();
				this.canvas.setScene(this);
				return;
			}
			this.phase = 0;
			this.debugWidget = null;
			return;
		}
		if (eventSource == this.overwriteDialog) {
			if (eventType == 0) {
				this.saveGame(this.recordLabel.selected, this.rankFont);
			}
			this.overwriteDialog = null;
			return;
		}
		if (eventSource == this.recruitList) {
			if (eventType == 2 || eventType == 3) {
				String msg = null;
				if (this.recruitList.units[selectedCell].type < 3) {
					msg = unitDescriptions[this.recruitList.units[selectedCell].type];
				} else if (this.recruitList.units[selectedCell].type == 4) {
					msg = unitDescriptions[3];
				} else if (this.recruitList.units[selectedCell].type == 10) {
					msg = unitDescriptions[4];
				} else if (this.recruitList.units[selectedCell].type == 8) {
					msg = unitDescriptions[5];
				} else if (this.recruitList.units[selectedCell].type == 13) {
					msg = unitDescriptions[6];
				}
				this.hintFont.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.footerFont.height2 - this.recruitList.height2);
				this.footerFont.unit = this.recruitList.units[selectedCell];
				this.hintFont.update();
				this.footerFont.update();
			}
			return;
		}
		if (eventSource == this.captionFont) {
			if (eventType == 2 || eventType == 3) {
				String msg = itemDescriptions[selectedCell];
				this.itemName.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.itemSlot.height2 - this.captionFont.height2);
				this.itemSlot.itemIndex = (byte) selectedCell;
				this.itemName.update();
				this.itemSlot.update();
			}
			return;
		}
		if (eventSource == this.foodFont) {
			if (eventType == 2 || eventType == 3) {
				String msg = itemDescriptions[this.foodFont.cellIcons[selectedCell][0]];
				this.troopFont.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.goldFont.height2 - this.foodFont.height2);
				this.goldFont.itemIndex = this.foodFont.cellIcons[selectedCell][0];
				this.goldFont.quantity = this.foodFont.cellIcons[selectedCell][1];
				this.troopFont.update();
				this.goldFont.update();
			}
			return;
		}
		if (eventSource == this.headerFont) {
			if (eventType == 0) {
				Unit unit = this.recruitList.units[this.recruitList.selected];
				if (!this.canBuildProducableAt(unit, this.cursorX, this.cursorY)) {
					return;
				}
				this.selectedUnit = this.placeUnit(unit, this.cursorX, this.cursorY);
				this.isAnimating = true;
				this.beginAttack(this.selectedUnit);
				this.canvas.setScene(this);
			}
			this.headerFont = null;
			this.recruitList = null;
			this.hintFont = null;
			this.footerFont = null;
			return;
		}
		if (eventSource == this.bottomBar) {
			if (eventType == 0) {
				Unit unit = this.findUnitAt(this.cursorX, this.cursorY, (byte) 0);
				switch (this.foodFont.cellIcons[this.foodFont.selected][0]) {
					case 0: // 增加兵力
						unit.health += 60;
						if (unit.health > 100) {
							unit.health = 100;
						}
						break;
					case 1: // 增加防御力
						unit.agility += 5;
						if (unit.agility > 100) {
							unit.agility = 100;
						}
						break;
					case 2: // 增加攻击力
						unit.defense += 5;
						if (unit.defense > 100) {
							unit.defense = 100;
						}
						break;
					default:
						break;
				}
				System.out.println("this" + this.foodFont.cellIcons[this.foodFont.selected][0]);
				unit.statuses[this.foodFont.cellIcons[this.foodFont.selected][0]]--;

				unit.retreat();
				this.showEndTurnPrompt();
				this.phase = 0;
				this.canvas.setScene(this);
				this.bottomBar = null;
				this.foodFont = null;
				this.goldFont = null;
				this.goldFont = null;
				return;
			}
			return;
		}
		if (eventSource == this.itemDialog) {
			Unit unit = this.findUnitAt(this.cursorX, this.cursorY, (byte) 0);
			if (eventType == 0) {
				if (unitCosts[this.captionFont.selected] > this.cameraPos[this.currentPlayer]) {
					return;
				}
				unit.statuses[this.captionFont.selected]++;
				this.cameraPos[this.currentPlayer] -= unitCosts[this.captionFont.selected];
				unit.retreat();
				this.showEndTurnPrompt();
				this.phase = 0;
				this.canvas.setScene(this);
			}
			unit.retreat();
			this.showEndTurnPrompt();
			this.phase = 0;
			this.itemDialog = null;
			this.captionFont = null;
			this.itemSlot = null;
			this.itemSlot = null;
			return;
		}
		if (eventSource == this.helpText) {
			if (eventType == 2 || eventType == 3) {
				String msg;
				if (selectedCell == 0) {
					msg = "《封神榜》是一款精彩的战棋类游戏，你会在游戏中体验到中国古代神话传说的魅力，丰富精彩的人物情节，招式绚丽夺目的各种将领，都会在这款游戏中一一展现，带你进入神话的世界。";
				} else if (selectedCell > 4) {
					msg = unitDescriptions[selectedCell - 5];
				} else {
					msg = getHint(selectedCell - 1, true);
				}
				this.helpBody.layoutTextBlock(null, msg, this.screenWidth, this.helpBody.height2);
				this.helpBody.update();
			}
			return;
		}
		if (eventSource == this.helpDialog) {
			this.helpDialog = null;
			this.helpText = null;
			this.helpBody = null;
			return;
		}
		if (eventSource == this.dialog) {
			if (eventType == 0) {
				this.canvas.setScene(this);
			}
			return;
		}
		if (eventSource == this.settingsDialog) {
			if (eventType == 1) {
				boolean dataChanged = false;
				for (int i = 0; i < 2; i++) {
					boolean on = this.bottomFont.selected == 0;

					if (on != WABApplication.featureFlags[i]) {
						WABApplication.featureFlags[i] = on;
						dataChanged = true;
					}
				}

				if (dataChanged) {
					saveSettings();
					return;
				}
				this.settingsDialog = null;
				this.bottomFont = null;
				return;
			}
			return;
		}

		if (eventSource == this.rankFont) {
			if (eventType == 0) {
				int slot = this.recordLabel.selected;
				if (this.ownerIndexes[slot] == -1) {
					this.saveGame(slot, eventSource);
				} else {
					this.overwriteDialog = this.createButton((String) null, "掩盖当前保存游戏, 确定吗?", this.screenHeight, -1);
					this.overwriteDialog.setKeyEnabled((byte) 0x0, true);
					this.overwriteDialog.setParent(eventSource);
					this.canvas.setScene(this.overwriteDialog);
				}
			} else {
				this.rankFont = null;
				this.recordLabel = null;
				this.costFont = null;
			}
		} else if (eventSource == this.nameFont) {
			if (eventType == 0) {
				byte[] data = null;

				try {
					data = WABApplication.loadRecord("save", this.recordLabel.selected);
				} catch (Exception e) {
				}

				if (data != null) {
					this.nameFont = null;
					this.recordLabel = null;
					this.costFont = null;

					this.canvas.setScene(this);
					this.participationFlag = true;
					this.canvas.repaintNow();
					this.initMap();
					this.loadState(data);
					if (this.phase2 == 0) {
						this.switchRole = true;
					}

					this.participationFlag = false;

					this.phase = 0;
				}
			} else {
				this.nameFont = null;
				this.recordLabel = null;
				this.costFont = null;
			}
		} else {
			if (eventSource == this.recordLabel) {
				if (eventType == 2 || eventType == 3) {
					this.costFont.layoutTextBlock(null, this.saveNames[selectedCell], this.screenWidth, -1);

					if (this.ownerIndexes[selectedCell] == -1) {
						this.costFont.edgeColor = 0x242A45;
					} else {
						this.costFont.edgeColor = palette[this.ownerIndexes[selectedCell]];
					}
					this.costFont.update();
				}
				return;
			}
			if (eventSource == this.endTurnDialog) {
				this.gameMenuList = new MenuWidget((byte) 0x9, 0xf);
				this.gameMenuList.setParent(this);
				this.canvas.setScene(this.gameMenuList);
				this.endTurnDialog = null;
				return;
			}
			if (eventSource == this.gameMenuList) {
			}
		}

		if (eventSource.kind == 0x7) {
			this.canvas.setScene(this);
			return;
		} else if (eventText == null || eventType != 0x0) {
			return;
		}

		if (!eventText.equals(this.mainMenuItems[0]) && eventSource != this.rulesButton) {
			if (eventText.equals("查看属性")) {
				Unit pick = this.findUnitAt(this.cursorX, this.cursorY, (byte) 0x0);

				if (pick != null) {
					MenuWidget dialog = new MenuWidget((byte) 0xF, 0xF);
					dialog.height = this.screenHeight;

					MenuWidget title = new MenuWidget((byte) 0x5, 0x2);

					MenuWidget info = new MenuWidget((byte) 0xA, 0x1);
					info.focusable = true;

					String msg = unitDescriptions[pick.type];

					if (pick.statusFlags != 0) {
					}

					info.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - title.height2);

					dialog.addChild(title, 0, 0, 0);
					dialog.addChild(info, 0, title.height2, 0);
					info.slideOffset = info.slideOffset + info.width2;
					title.slideOffset = title.slideOffset - title.width2;
					dialog.slideOffset = title.slideOffset;
					dialog.multiSelect = true;
					dialog.setParent(this);
					this.canvas.setScene(dialog);
				}
				return;
			} else if (eventText.equals("使用道具")) {
				Unit pick = this.findUnitAt(this.cursorX, this.cursorY, (byte) 0x0);

				if (pick != null) {
					byte[][] items = new byte[3][2];
					byte count = -1;
					String msg = "无道具";
					boolean hasItems = false;

					for (byte i = 0; i < 3; i += (byte) 1) {
						if (pick.statuses[i] > 0) {
							msg = itemDescriptions[i];
							count++;

							items[count][0] = i;
							items[count][1] = pick.statuses[i];
							hasItems = true;
						}
					}

					this.bottomBar = new MenuWidget((byte) 0xF, 0xF);
					this.bottomBar.height = this.screenHeight;

					this.goldFont = new MenuWidget((byte) 0x14, 0x2);
					this.foodFont = new MenuWidget((byte) 0x11, count + 1);
					this.troopFont = new MenuWidget((byte) 0xA, 0x3);
					this.troopFont.focusable = true;

					this.goldFont.itemIndex = -2;

					System.out.println(count + 1);
					if (count + 1 != 0) {
						this.foodFont.cellIcons = new byte[count + 1][2];

						System.arraycopy(items, 0, this.foodFont.cellIcons, 0, count + 1);

						this.goldFont.itemIndex = this.foodFont.cellIcons[0][0];
						this.goldFont.quantity = this.foodFont.cellIcons[0][1];
					} else {
						this.foodFont.cellIcons = new byte[3][2];
						this.goldFont.itemIndex = -1;
						this.goldFont.quantity = 0;
					}

					this.troopFont.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.goldFont.height2 - this.foodFont.height2);

					this.bottomBar.addChild(this.goldFont, 0, 0, 0);
					this.bottomBar.addChild(this.troopFont, 0, this.goldFont.height2, 0);
					this.bottomBar.addChild(this.foodFont, 0, this.screenHeight, 32);
					this.goldFont.slideOffset = this.goldFont.slideOffset - this.goldFont.width2;
					this.troopFont.slideOffset = this.troopFont.slideOffset + this.troopFont.width2;
					this.foodFont.slideOffset = this.foodFont.slideOffset - this.foodFont.width2;
					this.bottomBar.multiSelect = true;
					this.bottomBar.setParent(this);
					if (hasItems) {
						this.bottomBar.setKeyEnabled((byte) 0x0, true);
					}
					this.canvas.setScene(this.bottomBar);
				}
				return;
			} else if (eventText.equals("保存游戏")) {
				this.rankFont = this.createSaveDialog(eventText, this.buttonImages[10]);
				this.rankFont.setParent(eventSource);
				this.canvas.setScene(this.rankFont);
				return;
			} else if (eventText.equals(this.mainMenuItems[1])) {
				this.nameFont = this.createSaveDialog(eventText, this.buttonImages[2]);
				this.nameFont.setParent(eventSource);
				this.canvas.setScene(this.nameFont);
				return;
			} else if (eventText.equals(this.mainMenuItems[2])) {
				this.settingsDialog = new MenuWidget((byte) 0xF, 0xF);
				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.extraTile = null;
				title.layoutTextBlock(null, eventText, this.screenWidth, -1);

				this.settingsDialog.addChild(title, 0, 0, 20);
				int y = title.height2;

				MenuWidget label = new MenuWidget((byte) 0xA, 0x8);
				label.layoutTextBlock(null, WABApplication.optionNames[0], this.cameraMaxX, -1);

				this.settingsDialog.addChild(label, 0, y, 20);

				this.bottomFont = new MenuWidget((byte) 0xE, 0x4);
				this.bottomFont.initList(this.onOffLabels, this.cameraMaxX, label.height2);

				this.bottomFont.selected = (WABApplication.featureFlags[0]) ? 0 : 1;
				this.settingsDialog.addChild(this.bottomFont, listX, y, 20);

				y += label.height2;

				this.settingsDialog.selectedChild = 2;
				this.settingsDialog.setParent(eventSource);
				this.canvas.setScene(this.settingsDialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[3])) {
				this.helpDialog = new MenuWidget((byte) 0xF, 0xF);

				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.layoutTextBlock(null, eventText, this.screenWidth, -1);
				title.extraTile = null;

				int stageCount = 0x10;
				String[] titles = new String[stageCount + 1]; // +1 for "Intro"

				// One tab title per help page.
				for (int kind = 0; kind <= stageCount; kind++) {
					if (0 < kind && kind < 5) {
						titles[kind] = (helpTitles[0] + " " + kind + "/" + stageCount);
					} else if (kind > 4) {
						titles[kind] = (helpTitles[kind - 4] + " " + kind + "/" + stageCount);
					} else if (kind == 0) {
						titles[kind] = ("介绍 " + kind + "/" + stageCount);
					}
				}

				this.helpText = new MenuWidget((byte) 0xE, 0x2);
				this.helpText.initList(titles, this.screenWidth, -1);
				this.helpText.hidden = true;

				this.helpBody = new MenuWidget((byte) 0xA, 0x1);
				this.helpBody.hidden = true;
				this.helpBody.layoutTextBlock(null, "《封神榜》是一款精彩的战棋类游戏，你会在游戏中体验到中国古代神话传说的魅力，丰富精彩的人物情节，招式绚丽夺目的各种将领，都会在这款游戏中一一展现，带你进入神话的世界。", this.screenWidth, this.screenHeight - title.height2 - this.helpText.height2 - this.borderSprite.height * 2);
				int tabsY = title.height2 + this.borderSprite.height;
				this.helpDialog.addChild(this.helpText, this.cameraMaxX, tabsY, 17);
				int bodyY = tabsY + this.helpText.height2;
				this.helpDialog.addChild(this.helpBody, this.cameraMaxX, bodyY, 17);

				this.helpDialog.addChild(title, 0, 0, 0);
				this.helpDialog.setParent(eventSource);
				this.helpDialog.multiSelect = true;
				this.canvas.setScene(this.helpDialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[4])) {
				MenuWidget dialog = new MenuWidget((byte) 0xF, 0xF);
				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.layoutTextBlock(null, eventText, this.screenWidth, -1);

				title.extraTile = null;
				MenuWidget info = new MenuWidget((byte) 0xA, 0x0);
				info.layoutTextBlock(null,
				"游戏名称"+"\n"+
				"封神榜"+"\n"+
				"游戏版本"+"\n"+
				" V1.0.0"+"\n"+
				" 服务提供商"+"\n"+
				"示例公司"+"\n"+
				" 客服电话"+"\n"+
				"000-00000000"+"\n"+
				" 客服EMAIL"+"\n"+
				" service@"+"\n"+
				" support.example"
				, this.screenWidth, this.screenHeight - title.height2 - this.borderSprite.height * 2);
				info.hidden = true;
				dialog.addChild(info, 0, (this.screenHeight + title.height2) / 2, 6);
				dialog.addChild(title, 0, 0, 0);
				dialog.setParent(eventSource);
				dialog.multiSelect = true;
				this.canvas.setScene(dialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[5])) {
				this.scoreWidget = this.createButton((String) null, "退出游戏，确定吗?", this.screenHeight, -1);
				this.scoreWidget.setKeyEnabled((byte) 0x0, true);
				this.scoreWidget.setParent(eventSource);
				this.canvas.setScene(this.scoreWidget);
				return;
			} else if (eventText.equals("主菜单")) {
				showMainMenu(eventSource);
				return;
			} else if (eventText.equals("移动")) {
				this.isAnimating = false;
				this.beginAttack(this.selectedUnit);
				this.canvas.setScene(this);
				return;
			} else if (eventText.equals("进攻")) {
				fillGrid(this.moveBuffer, 0x0);
				this.previousPhase = this.phase;
				this.phase = 0x6;
				this.redraw = true;
				this.targets = this.selectedUnit.findTargets(this.selectedUnit.gridX, this.selectedUnit.gridY, (byte) 0x0);

				this.targetIndex = 0;
				this.phase2Done = true;
				this.phase2Active = true;
				this.selectedUnit.markAttackRange(this.moveBuffer, this.selectedUnit.gridX, this.selectedUnit.gridY);
				this.activeSprite.setOrder(frameSequences[1]);
				this.selectTile(this.targets[this.targetIndex].gridX, this.targets[this.targetIndex].gridY);
				this.targetSelecting = true;
				this.currentActive = true;
				this.canvas.setScene(this);
				return;
			} else if (eventText.equals("购买兵种")) {
				this.headerFont = new MenuWidget((byte) 0xF, 0xF);

				this.headerFont.height = this.screenHeight;

				this.footerFont = new MenuWidget((byte) 0x2, 0x2);
				this.recruitList = new MenuWidget((byte) 0x3, 0x1);
				this.hintFont = new MenuWidget((byte) 0xA, 0x3);

				this.recruitList.hidden = true;
				this.hintFont.focusable = true;
				this.hintFont.hidden = true;

				// 添加默认选择信息
				this.footerFont.unit = this.recruitList.units[0];
				this.hintFont.layoutTextBlock(null, unitDescriptions[this.recruitList.units[0].type], this.screenWidth, this.screenHeight - this.footerFont.height2 - this.recruitList.height2);

				this.headerFont.addChild(this.footerFont, 0, 0, 0);
				this.headerFont.addChild(this.hintFont, 0, this.footerFont.height2, 0);
				this.headerFont.addChild(this.recruitList, 0, this.screenHeight, 32);
				this.footerFont.slideOffset = this.footerFont.slideOffset - this.footerFont.width2;
				this.hintFont.slideOffset = this.hintFont.slideOffset + this.hintFont.width2;
				this.recruitList.slideOffset = this.recruitList.slideOffset - this.recruitList.width2;
				this.headerFont.multiSelect = true;
				this.headerFont.setParent(this);
				this.headerFont.setKeyEnabled((byte) 0x0, true);
				this.canvas.setScene(this.headerFont);
				return;
			} else if (eventText.equals("购买道具")) {
				this.itemDialog = new MenuWidget((byte) 0xF, 0xF);

				this.itemDialog.height = this.screenHeight;

				this.itemSlot = new MenuWidget((byte) 20, 0x2);
				this.captionFont = new MenuWidget((byte) 12, 0x1);
				this.itemName = new MenuWidget((byte) 10, 0x3);

				this.itemName.focusable = true;

				this.itemSlot.itemIndex = 0;
				// 添加默认选择信息
				this.itemName.layoutTextBlock(null, itemDescriptions[0], this.screenWidth, this.screenHeight - this.itemSlot.height2 - this.captionFont.height2);

				this.itemDialog.addChild(this.itemSlot, 0, 0, 0);
				this.itemDialog.addChild(this.itemName, 0, this.itemSlot.height2, 0);
				this.itemDialog.addChild(this.captionFont, 0, this.screenHeight, 32);
				this.itemSlot.slideOffset = this.itemSlot.slideOffset - this.itemSlot.width2;
				this.itemName.slideOffset = this.itemName.slideOffset + this.itemName.width2;
				this.captionFont.slideOffset = this.captionFont.slideOffset - this.captionFont.width2;
				this.itemDialog.multiSelect = true;
				this.itemDialog.setParent(this);
				this.itemDialog.setKeyEnabled((byte) 0x0, true);
				this.canvas.setScene(this.itemDialog);
				return;
			} else if (eventText.equals("移动结束")) {
				this.selectedUnit.retreat();
				clearSelection();
				this.phase = 0;
				this.canvas.setScene(this);
				this.showEndTurnPrompt();
				return;
			} else if (eventText.equals("结束当前回合")) {
				this.resetTurnState();
				this.canvas.setScene(this);
				return;
			} else if (eventText.equals("占领")) {

				if (this.isCaptureTarget(this.selectedUnit)) {
					this.upgradeTile(this.selectedUnit.gridX, this.selectedUnit.gridY, this.colorIndices[this.selectedUnit.team]);
					this.canvas.setScene(this.createButton((String) null, "被占领", this.screenHeight, 1000));
					this.phase = 0x9;
					this.elapsedTime = this.currentTime;
				}

				this.selectedUnit.retreat();
				this.showEndTurnPrompt();

				return;
			} else if (eventText.equals("地图")) {
				MenuWidget dialog = new MenuWidget((byte) 0xF, 0xF);
				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.layoutTextBlock(null, this.stageTitle, this.screenWidth, -1);

				MenuWidget mapView = new MenuWidget((byte) 0x8, 0x0);
				mapView.initGrid(this.screenWidth, this.screenHeight - title.height2 - this.borderSprite.height, this.map, this.units);
				dialog.addChild(mapView, this.cameraMaxX, this.centerY + (title.height2 - this.borderSprite.height) / 2, 3);

				dialog.addChild(title, 0, 0, 0);
				dialog.setParent(eventSource);
				dialog.multiSelect = true;
				this.canvas.setScene(dialog);
				return;
			} else if (eventText.equals("目标")) {
				this.dialog.setKeyEnabled((byte) 0x0, false);

				this.dialog.setParent(eventSource);
				this.canvas.setScene(this.dialog);
				return;
			}
		} else {
			// Start a new game from the first stage.
			this.canvas.setScene(this);
			this.stage = 0;
			this.phase2 = 0;
			this.autoPlay2[1] = 0;
			this.participationFlag = true;

			this.canvas.repaintNow();
			System.gc();

			this.initMap();

			this.loadStage(this.stage);

			this.participationFlag = false;
			this.updatePhase();
			this.gameMenuList = null;
			this.phase = 0;
		}
	}

	private Unit placeUnit(Unit unit, int x, int y) {
		this.cameraPos[this.currentPlayer] -= unit.cost;
		unit.health = 100;
		unit.setPosition(x, y);
		if (!this.units.contains(unit)) {
			this.units.addElement(unit);
		}
		this.dirty = true;
		return unit;
	}

	private Unit createUnit(byte type, int x, int y) {
		this.cameraPos[this.currentPlayer] -= Unit.costs[type];
		this.dirty = true;
		return Unit.spawn(type, this.currentPlayer, x, y);
	}

	public final AnimatedUnit getImage(byte state, byte team) {
		byte kind = team;
		if (team <= 3) {
			// Types 0..3 have two sprites each, one per state.
			if (state == 0) {
				kind = ((byte) (team * 2));
			} else {
				kind = ((byte) (team * 2 + 1));
			}

		} else {
			kind = ((byte) (team + 4));
		}

		return this.manSprites[kind];
	}

	private void resetState() {
		this.units = new Vector();
		this.selectedUnit = null;
		this.targets = null;
		this.cursorUnit = null;
	}

}
