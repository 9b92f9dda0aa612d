/*
 * Fixes the pixel layout of the grave screen relative to the top-left of a 294 by 235 background,
 * with most frames sized in 18-pixel slot steps. Slot origins sit one pixel inside their frames.
 * Some constants are aliases that repeat another constant's value under a second name. The Rect
 * records group each panel's frame.
 */
package com.dorberio.funny_graveyards.grave;

public final class GraveGuiLayout {
    public static final int IMAGE_WIDTH = 294;
    public static final int IMAGE_HEIGHT = 235;
    public static final int BACKGROUND_TEXTURE_WIDTH = 294;
    public static final int BACKGROUND_TEXTURE_HEIGHT = 235;

    public static final int SLOT_STEP = 18;
    public static final int INNER_CONTENT_LEFT = 25;
    public static final int INNER_CONTENT_RIGHT = 278;
    /**
     * This equals PLAYER_MAIN_FRAME_Y, so the separator line sits at the top of the player
     * inventory frame.
     */
    public static final int INVENTORY_SEPARATOR_Y = 140;
    public static final int INNER_LEFT = INNER_CONTENT_LEFT;
    public static final int INNER_RIGHT = INNER_CONTENT_RIGHT;
    public static final int SEPARATOR_Y = INVENTORY_SEPARATOR_Y;

    public static final int LOOT_COLUMNS = 9;
    public static final int LOOT_ROWS = 4;
    /**
     * 9 columns by 4 rows gives 36 loot slots in a 162 by 72 frame.
     */
    public static final int LOOT_SLOTS = LOOT_COLUMNS * LOOT_ROWS;
    public static final int LOOT_FRAME_X = 25;
    public static final int LOOT_FRAME_Y = 33;
    public static final int LOOT_TOP = LOOT_FRAME_Y;
    public static final int LOOT_WIDTH = LOOT_COLUMNS * SLOT_STEP;
    public static final int LOOT_HEIGHT = LOOT_ROWS * SLOT_STEP;
    public static final int LOOT_VISIBLE_ROWS = LOOT_ROWS;
    /**
     * Slot origins are offset one pixel from the frame edge, e.g. loot slots start at 26, 34.
     */
    public static final int LOOT_SLOT_X = LOOT_FRAME_X + 1;
    public static final int LOOT_SLOT_Y = LOOT_FRAME_Y + 1;

    /**
     * The scrollbar sits 3 pixels right of the loot frame, at 25 + 162 + 3 = 190, and matches the
     * frame's 72-pixel height.
     */
    public static final int LOOT_SCROLLBAR_X = LOOT_FRAME_X + LOOT_WIDTH + 3;
    public static final int LOOT_SCROLLBAR_Y = LOOT_FRAME_Y;
    public static final int LOOT_SCROLLBAR_HEIGHT = LOOT_HEIGHT;

    public static final int EQUIPMENT_SLOTS = 5;
    /**
     * The equipment column is one slot wide and five slots tall, so it spans x 196 to 214 and y 38
     * to 128, just left of the external panel at 216.
     */
    public static final int EQUIPMENT_FRAME_X = 196;
    public static final int EQUIPMENT_FRAME_Y = 38;
    public static final int EQUIPMENT_SLOT_X = EQUIPMENT_FRAME_X + 1;
    public static final int EQUIPMENT_SLOT_Y = EQUIPMENT_FRAME_Y + 1;

    public static final int EXTERNAL_COLUMNS = 3;
    public static final int EXTERNAL_ROWS = 5;
    public static final int EXTERNAL_SLOTS = EXTERNAL_COLUMNS * EXTERNAL_ROWS;
    public static final int EXTERNAL_FRAME_X = 216;
    public static final int EXTERNAL_FRAME_Y = 38;
    public static final int EXTERNAL_SLOT_X = EXTERNAL_FRAME_X + 1;
    public static final int EXTERNAL_SLOT_Y = EXTERNAL_FRAME_Y + 1;
    /**
     * 216 + 3 * 18 + 3 = 273, leaving a 3-pixel gap after the 54-pixel-wide external grid.
     */
    public static final int EXTERNAL_SCROLLBAR_X = EXTERNAL_FRAME_X + EXTERNAL_COLUMNS * SLOT_STEP + 3;
    public static final int EXTERNAL_SCROLLBAR_Y = EXTERNAL_FRAME_Y;
    public static final int EXTERNAL_SCROLLBAR_HEIGHT = EXTERNAL_ROWS * SLOT_STEP;

    public static final int PLAYER_FRAME_X = 25;
    public static final int PLAYER_MAIN_FRAME_Y = 140;
    public static final int PLAYER_SLOT_X = PLAYER_FRAME_X + 1;
    public static final int PLAYER_MAIN_SLOT_Y = PLAYER_MAIN_FRAME_Y + 1;
    /**
     * The hotbar frame starts 4 pixels below the three main rows: 140 + 54 + 4 = 198.
     */
    public static final int PLAYER_HOTBAR_FRAME_Y = PLAYER_MAIN_FRAME_Y + 3 * SLOT_STEP + 4;
    public static final int PLAYER_HOTBAR_SLOT_Y = PLAYER_HOTBAR_FRAME_Y + 1;
    public static final int PLAYER_INVENTORY_X = PLAYER_FRAME_X;
    public static final int PLAYER_INVENTORY_Y = PLAYER_MAIN_FRAME_Y;
    public static final int HOTBAR_Y = PLAYER_HOTBAR_FRAME_Y;

    /**
     * The three buttons are 20 pixels wide and spaced 24 apart at x 198, 222 and 246, leaving
     * 4-pixel gaps.
     */
    public static final int ACTION_BUTTON_SIZE = 20;
    public static final int TAKE_ALL_BUTTON_X = 198;
    public static final int EXTRACT_PHOTO_BUTTON_X = 222;
    public static final int ACCESS_BUTTON_X = 246;
    public static final int ACTION_BUTTON_Y = 191;

    public static final Rect GRAVE_VIEWPORT = new Rect(LOOT_FRAME_X, LOOT_FRAME_Y, LOOT_WIDTH, LOOT_HEIGHT);
    public static final Rect EQUIPMENT_PANEL = new Rect(EQUIPMENT_FRAME_X, EQUIPMENT_FRAME_Y, SLOT_STEP, EQUIPMENT_SLOTS * SLOT_STEP);
    public static final Rect EXTERNAL_PANEL = new Rect(EXTERNAL_FRAME_X, EXTERNAL_FRAME_Y, EXTERNAL_COLUMNS * SLOT_STEP, EXTERNAL_ROWS * SLOT_STEP);
    public static final Rect PLAYER_INVENTORY = new Rect(PLAYER_FRAME_X, PLAYER_MAIN_FRAME_Y, 9 * SLOT_STEP, 3 * SLOT_STEP);
    public static final Rect HOTBAR = new Rect(PLAYER_FRAME_X, PLAYER_HOTBAR_FRAME_Y, 9 * SLOT_STEP, SLOT_STEP);
    /**
     * The width runs from the first button to the far edge of the last: 246 - 198 + 20 = 68.
     */
    public static final Rect BUTTON_ROW = new Rect(TAKE_ALL_BUTTON_X, ACTION_BUTTON_Y, ACCESS_BUTTON_X - TAKE_ALL_BUTTON_X + ACTION_BUTTON_SIZE, ACTION_BUTTON_SIZE);

    private GraveGuiLayout() {
    }

    public record Rect(int x, int y, int width, int height) {
    }
}
