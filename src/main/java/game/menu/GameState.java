/*
 * Runs on the canvas loop thread once per hand-off. The lines it prints are the only output the
 * menu tests read to check the setup.
 */
package game.menu;

/*
 * Stand-in for the match, which is not part of this code. It takes the setup as the menu left
 * it in GameAssets, prints it to System.out and returns at once; it decides nothing.
 */
public final class GameState {

    /**
     * Set back to 0 by GameAssets.resetProgress and printed at the end of the summary line.
     */
    public static int stage;

    public static void play(GameAssets assets) {
        for (int i = 0; i < 4; ++i) {
            // Types below 9 are occupied slots. The name shown is the playerNames entry at type
            // times five, so type 8 prints entry 40.
            if (GameAssets.slotTypes[i] < 9) {
                System.out.println(new StringBuffer().append("slot ").append(i).append(": ").append(assets.playerNames[GameAssets.slotTypes[i] * 5]).append(", type ").append(GameAssets.slotTypes[i]).append(", players ").append(GameAssets.slotCounts[i]).append(", colour ").append(GameAssets.slotColors[i]).toString());
            }
        }
        // The target shows as 100 + 50 per step: step 2 prints 200.
        System.out.println(new StringBuffer().append("speed ").append(GameAssets.getSpeedSetting()).append(", time ").append(GameAssets.getTimeSetting()).append(", target ").append(100 + GameAssets.targetStep * 50).append(", start level ").append(GameAssets.startLevel).append(", vibration ").append(GameAssets.vibrationOn).append(", stage ").append(stage).toString());
    }
}
