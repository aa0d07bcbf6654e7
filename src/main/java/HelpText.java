/*
 * Supplies localized tutorial hints, expanding the key placeholders in them into the device's key
 * names, breaks text into lines that fit a pixel width, and builds a fixed-point sine table. The
 * constructor fills the static hints array, and game must be set before getHint expands keys.
 * getHint uses replaceToken, fillArgs and formatLabel for each placeholder, while wrapText walks
 * break points through findBreak, which uses isWideChar so CJK text may break after any character.
 * initSinTable must run before getSin or getCos.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpText {
    public static GameCanvas game;
    public int width = 240;
    public int height = 320;
    /**
     * Computed from the fields above in declaration order, giving 120 and 160.
     */
    public int halfWidth = width >> 1;
    public int halfHeight = height >> 1;

    /**
     * The tokens %K5, %K0, %K7, %K9 and %KM mark key names that getHint fills in.
     */
    public static String[] hints;

    public HelpText() {
        hints = new String[]{
            "用%KM移动光标. 按%K5选择并移动兵种然后在选择的目的地方块再按%K5. 每一轮一个兵种能移动并进攻一次.",
            "蓝色方块标志一个兵种的移动范围. 移动范围由它的种类和所在地形决定.",
            "不同地形会影响兵种移动，进攻和防守的能力. 例如，山地增加防御能力但是不利于移动. 当你移动光标时，这些地形特征会显示在屏幕的下端.",
            "当一个兵种结束移动后, 它会变成灰色. 这意味着到下一轮开始前它都不能再用了.",
            "每一轮每个兵种只能移动一次. 完成移动所有兵种时，按%K5选择结束这一轮.",
            "你可以选择兵种并按%K7键查看任何兵种的特性. 随着战斗经验值的增加他们会更强大并且会被晋升.",
            "你可以选择兵种并按%K0查看攻击范围.按%K9键你可以立刻集中精力在主将身上.",
            "攻击敌人, 在范围内移动士兵并选择攻击. 如果范围内有多个敌人, 选择要攻击的那个. 成功与否取决于兵种特点和地形."
        };
    }

    public void update() {
    }

    public void onKeyPress(int action) {
    }

    public void onTick() throws Exception {
    }

    public void paint(Graphics g) {
    }

    /**
     * Each outer pass builds one line from start, and the inner loop widens it one break unit at a
     * time until it is too wide, reaches a newline or reaches the end. str must be non-empty,
     * because findBreak reads the character at start.
     */
    public static String[] wrapText(String str, int width, Font font) {
        Vector lineList = new Vector();
        int start = 0;
        int end = 0;
        int lineBreak = 0;
        int length = str.length();
        String line = null;
        String prevLine;
        do {
            end = start;
            // The next newline is found once per line and caps every candidate end.
            lineBreak = str.indexOf('\n', end);

            do {
                int prevEnd = end;
                // prevLine is the last candidate that fitted; it is read only after this line has
                // taken at least one piece, so it always belongs to this line.
                prevLine = line;
                end = findBreak(str, end);
                if (lineBreak > -1 && lineBreak < end) {
                    end = lineBreak;
                }
                line = str.substring(start, end).trim();
                if (font.stringWidth(line) > width) {
                    if (prevEnd == start) {
                        // a single word is too wide: cut it to the longest prefix that fits
                        int i = line.length() - 1;
                        while (i > 0) {
                            String shorter = line.substring(0, i);
                            if (font.stringWidth(shorter) < width) {
                                end = prevEnd + i;
                                line = shorter;
                                break;
                            }
                            --i;
                        }
                    } else {
                        // Otherwise the last piece is dropped and the previous fitting candidate
                        // is kept.
                        end = prevEnd;
                        line = prevLine;
                    }
                    break;
                }
                if (end == lineBreak) {
                    // Stepping past the newline makes the next line start after it rather than on
                    // it.
                    ++end;
                    break;
                }
            } while (end < length);

            lineList.addElement(line);
            start = end;
        } while (end < length);
        String[] lines = new String[lineList.size()];
        lineList.copyInto(lines);
        return lines;
    }

    /**
     * Returns the end of the next break unit: just past a wide character, or else just past the
     * next space or at the string's end, stopping before any wide character in between. From 0,
     * "ab cd" gives 3, and "ab" followed by a CJK character gives 2.
     */
    private static int findBreak(String str, int startIndex) {
        int space;
        int breakPos;
        if (isWideChar(str.charAt(startIndex))) {
            return startIndex + 1;
        } else {
            breakPos = 0;

            // Only a space at index 0 can equal breakPos 0, so this steps past a space that opens
            // the string.
            while ((space = str.indexOf(' ', startIndex)) == breakPos) {
                ++startIndex;
            }

            if (space == -1) {
                breakPos = str.length();
            } else {
                breakPos = space + 1;
            }

            for (int i = startIndex + 1; i < breakPos; ++i) {
                if (isWideChar(str.charAt(i))) {
                    return i;
                }
            }

            return breakPos;
        }
    }

    // CJK and full-width ranges, where a line may break after any character
    private static boolean isWideChar(int ch) {
        return (ch >= 11904 && ch < '\uac00')
            || (ch >= '\uf900' && ch < '\ufb00')
            || (ch >= '\uff00' && ch < '\uffe0');
    }

    /**
     * An index past hints returns "?: " plus the index. With expandKeys, %K5 becomes the quoted
     * name of key code 16 plus "/中间键", %K0, %K7 and %K9 take the names of codes 32, 256 and 512,
     * and %KM lists the names of codes 1, 2, 4 and 8 followed by "/方向键".
     */
    public static String getHint(int index, boolean expandKeys) {
        if (index < hints.length) {
            String str = hints[index];
            if (expandKeys) {
                str = replaceToken(str, "%K5",
                                   formatLabel(20, game.keyName(16)),
                                   true);
                str = replaceToken(str, "%K0", game.keyName(32), true);
                str = replaceToken(str, "%K7", game.keyName(256), true);
                str = replaceToken(str, "%K9", game.keyName(512), true);
                if (str.indexOf("%KM") != -1) {
                    StringBuffer buf = new StringBuffer();
                    int[] keys = {1, 2, 4, 8};
                    String[] keyNames = new String[keys.length];
                    for (int k = 0; k < keys.length; ++k) {
                        keyNames[k] = game.keyName(keys[k]);
                    }
                    buf.append(fillArgs(17, keyNames));
                    if (buf.length() > 0) {
                        buf.append('/');
                    }
                    buf.append("方向键");
                    str = replaceToken(str, "%KM", buf.toString(), true);
                }
            }
            return str;
        } else {
            return "?: " + index;
        }
    }

    /**
     * Each argument fills the first remaining %U in turn, so four names fill the whole template
     * and fewer leave the later %U tokens in place.
     */
    public static String fillArgs(int index, String[] args) {
        String str = new String("'%U', '%U', '%U', '%U'");
        for (int a = 0; a < args.length; ++a) {
            str = replaceToken(str, "%U", args[a], false);
        }
        return str;
    }

    /**
     * Only indices 20 and 76 have templates; any other leaves template null, which replaceToken
     * cannot search.
     */
    public static String formatLabel(int index, String arg) {
        String template = null;
        if (index == 20) {
            template = "'%U'/中间键";
        } else if (index == 76) {
            template = "收入: %U";
        }
        return replaceToken(template, "%U", arg, false);
    }

    /**
     * Each pass searches again from the start of the updated string, so with replaceAll the
     * replacement must not contain token or the loop never ends.
     */
    public static String replaceToken(String str, String token,
                                      String repl, boolean replaceAll) {
        String out = str;
        int idx;
        while ((idx = out.indexOf(token)) != -1) {
            out = out.substring(0, idx) + repl
                  + out.substring(idx + token.length());
            if (!replaceAll) {
                break;
            }
        }
        return out;
    }

    public static short[] sinTable = null;
    public static int angleCount = 360;
    public static int tableOffset = 0;

    // Fixed-point sine table, one entry per degree, 1024 == 1.0
    public static void initSinTable() {
        // A quarter turn of 90 entries, so getCos reads 90 degrees ahead of getSin.
        tableOffset = angleCount >> 2;
        sinTable = new short[angleCount];
        // scale is 57, the whole part of degrees per radian, and total starts at 1024 * 57 = 58368
        // as a scaled cosine.
        int scale = angleCount * 10000 / 2 / 31415;
        int total = 1024 * scale;
        int sum = 0;
        // Runs a paired sine and cosine recurrence: each entry is sum / scale, the cosine term
        // loses that value and then feeds sum. Entry 0 is 0 and sum becomes 1024, so entry 1 is 17
        // and entry 2 is 35, close to 1024 times the sine of 1 and 2 degrees.
        for (int i = 0; i < angleCount; ++i) {
            int val = sum / scale;
            sinTable[i] = (short) val;
            total -= val;
            sum += total / scale;
        }
        // Rounding drift from the recurrence is overwritten at 180 and 270 degrees with their
        // exact values.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    public static short getSin(int angle) {
        // angle must be non-negative: % keeps the sign, so a negative angle gives a negative
        // index.
        int i = angle % 360;
        return sinTable[i];
    }

    public static short getCos(int angle) {
        int i = (angle + tableOffset) % 360;
        return sinTable[i];
    }
}
