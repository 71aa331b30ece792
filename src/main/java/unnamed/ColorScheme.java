/*
 * Maps drawing states to RGB colors for the screens. Static methods return fixed colors or pick
 * one from their arguments, such as the sign of a day count. The instance methods first test the
 * focused and selected flags: when either is set they take the inverted pair of white and 0x40C0
 * through pickColor, and otherwise they use the configurable onColor and offColor or fixed black
 * and white. Callers set the public flags and colors directly before asking for colors.
 */
package unnamed;

/**
 * Colors used to draw the screens; the focused and selected flags switch
 * to an inverted scheme.
 */
public final class ColorScheme {
    /**
     * Both start at -1, and the methods that read them return that value unchanged until a caller
     * assigns a color.
     */
    public int offColor = -1;
    public int onColor = -1;

    public boolean focused = false;
    public boolean selected = false;


    /**
     * Colors of the inverted scheme.
     * @param focusColor
     * @param transColor
     * @return
     */
    private static int pickColor(boolean focusColor, boolean transColor) {
        final int theColor;
        if (focusColor) {
            if (transColor) {
                theColor = 0xffffff;
            } else {
                theColor = 0x40C0;
            }
        } else if (transColor) {
            theColor = 0x40C0;
        }else {
            theColor = 0xffffff;
        }
        return theColor;
    }

    public final int textColor() {
        return textColorFor(false);
    }

    /**
     * In the inverted scheme the result is white when focusColor is true and 0x40C0 when it is
     * false; otherwise it is onColor or black.
     */
    public final int textColorFor(boolean focusColor) {
        final int theColor;
        if (focused || selected) {
            theColor = pickColor(true, focusColor);
        } else {
            if (focusColor) {
                theColor = onColor;
            } else {
                theColor = 0x000000;
            }
        }
        return theColor;
    }

    /**
     * The parameter hides the field of the same name, so the state test uses this.focused. In the
     * inverted scheme true gives 0x40C0 and false gives white; otherwise the result is offColor or
     * white.
     */
    public final int fillColor(boolean focused) {
        final int theColor;
        if (this.focused || this.selected) {
            theColor = pickColor(false, focused);
        } else {
            if (focused) {
                theColor = offColor;
            } else {
                theColor = 0xffffff;
            }
        }
        return theColor;
    }

    /**
     * Use for value entry filling.
     */
    public final int highlightColor(boolean valueEntry) {
        final int theColor;
        if (valueEntry) {
            theColor = highlightColor();
        } else {
            theColor = 0xffff80;
        }
        return theColor;
    }

    private int highlightColor() {
        if (focused || selected) {
            return 0x40C0;
        }
        return 0x80ffff;
    }

    /**
     * Outside the inverted scheme both cases give black, since zeroColor is black too.
     */
    public final int borderColor(boolean borderColor) {
        final int theColor;
        if (focused || selected) {
            theColor = pickColor(true, borderColor);
        } else {
            if (borderColor) {
                theColor = zeroColor();
            } else {
                theColor = 0x000000;
            }
        }
        return theColor;
    }

    private static int zeroColor() {
        return 0x000000;
    }

    public static int warningColor() {
        return 0xffff00;
    }

    public static int blackColor() {
        return 0x000000;
    }

    public static int backgroundColor(boolean focused) {
        if (focused) {
            return 0xffffff;
        }
        return 0xffff80;
    }

    public final int rowAccentColor() {
        if (focused || selected) {
            return 0x40C0;
        }
        return 0x80ffff;
    }

    /**
     * A negative now is red and a positive now is green. At zero the result is red only when
     * dayDifference is negative and the start time is blank, and blue otherwise. Example: now 0,
     * dayDifference -2 and a blank start give 0xff0000.
     */
    public static int statusColor(long now, long dayDifference,
            boolean startTimeBlank) {
        int aColor;

        if (now < 0) {
            aColor = 0xff0000;
        } else if (now == 0) {

            if (dayDifference < 0 && startTimeBlank) {
                aColor = 0xff0000;
            } else {
                aColor = 0x0000ff;
            }
        } else {
            aColor = 0x008000;
        }

        return aColor;
    }

    /**
     * Unlike statusColor, a zero now gives white for a blank start time and pale yellow otherwise.
     */
    public static int dateStatusColor(long now,
            boolean startTimeBlank) {
        int aColor;

        if (now < 0) {
            aColor = 0xff0000;
        } else if (now == 0) {
            if (startTimeBlank) {
                aColor = 0xffffff;
            } else {
                aColor = 0xffff80;
            }
        } else {
            aColor = 0x008000;
        }

        return aColor;
    }

    /**
     * Any non-zero now gives white; zero uses the same red-or-blue test as statusColor.
     */
    public static int futureColor(long now, long dayDifference,
            boolean startTimeBlank) {
        final int aColor;

        if (now < 0) {
            aColor = 0xffffff;
        } else if (now == 0) {

            if (dayDifference < 0 && startTimeBlank) {
                aColor = 0xff0000;
            } else {
                aColor = 0x0000ff;
            }
        } else {
            aColor = 0xffffff;
        }

        return aColor;
    }

    /**
     * The focused flag alone is checked first, giving white or 0x40C0 according to listSelected. A
     * selected row that is also list-selected is white. All other cases follow statusColor, except
     * that a positive now gives black instead of green.
     */
    public final int statusColorFor(long now, long dayDifference,
            boolean startTimeBlank,
            boolean listSelected) {

        final int aColor;

        if (focused) {
            aColor = pickColor(true, listSelected);
        } else {
            if (selected && listSelected) {
                aColor = 0xffffff;
            } else {
                if (now < 0) {
                    aColor = 0xff0000;
                } else if (now == 0) {

                    if (dayDifference < 0 && startTimeBlank) {
                        aColor = 0xff0000;
                    } else {
                        aColor = 0x0000ff;
                    }
                } else {
                    aColor = 0x000000;
                }
            }
        }

        return aColor;
    }

    /**
     * @return grey
     */
    public static int grayColor() {
        return 0x808080;
    }

    /**
     * @return grey
     */
    public static int grayTextColor() {
        return 0x808080;
    }

    public static int darkColor() {
        return 0x000000;
    }

    public static int shadowColor() {
        return 0x000000;
    }

    /**
     * Two color display selection.
     */
    public static int altRowColor(int i) {
        final int theColor;
        if (i == 0) {
            theColor = 0xffffff;
        } else {
            theColor = 0xffff00;
        }
        return theColor;
    }

    public static int redColor() {
        return 0xff0000;
    }

    public static int contrastColor(boolean focus) {
        final int colour;
        if (focus) {
            colour = 0xffffff;
        } else {
            colour = 0x000000;
        }
        return colour;
    }

    public static int activeColor(boolean active) {
        final int aColor;
        if (active) {
            aColor = 0x40C0;
        } else {
            aColor = 0x808080;
        }
        return aColor;
    }

    /**
     * Makes the same choices as textColorFor.
     */
    public final int valueColor(boolean valueField) {
        final int theColor;
        if (focused || selected) {
            theColor = pickColor(true, valueField);
        } else {
            if (valueField) {
                theColor = onColor;
            } else {
                theColor = 0x000000;
            }
        }
        return theColor;
    }

    /**
     * Makes the same choices as fillColor.
     */
    public final int frameColor(boolean focus) {

        final int theColor;
        if (focused || selected) {
            theColor = pickColor(false, focus);
        } else {
            if (focus) {
                theColor = offColor;
            } else {
                theColor = 0xffffff;
            }
        }
        return theColor;
    }

    /**
     * @return light grey
     */
    public static int lightGrayColor() {
        return 0xc0c0c0;
    }
}
