/*
 * Gson model of an arena puzzle's settings. puzzleType names the kind, and each commented group
 * holds the parameters for one kind, alongside shared timer and shake options. Field initializers
 * supply the defaults for keys the JSON leaves out. sourceMaps link world objects to puzzle pieces
 * with localised messages.
 */
package net.velneza.arena;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Modèle de données pour la configuration du puzzle d'arène.
 */
public class ArenaPuzzleConfig {

    /**
     * Defaults to RETRIEVAL, which uses the retrieval item id and required count below.
     */
    @SerializedName("puzzleType")
    public String puzzleType = "RETRIEVAL";

    // RETRIEVAL parameters
    @SerializedName("retrievalItemId")
    public String retrievalItemId = "fragment";
    @SerializedName("retrievalRequiredCount")
    public int retrievalRequiredCount = 3;

    // WORD/GLYPH parameters
    @SerializedName("doorWoId")
    public String doorWoId = "";
    @SerializedName("solutionWord")
    public String solutionWord = "CARCHACROK";
    @SerializedName("glyphKeywords")
    public List<String> glyphKeywords = new ArrayList<>();

    // SIMON parameters
    @SerializedName("simonLength")
    public int simonLength = 5;
    @SerializedName("simonSpeed")
    public int simonSpeed = 800;

    // LIGHTS OUT parameters
    @SerializedName("gridSize")
    public int gridSize = 3;
    @SerializedName("lightsOutDifficulty")
    public int lightsOutDifficulty = 5;

    // PC parameters
    @SerializedName("pcGameType")
    public int pcGameType = 0;
    @SerializedName("pcDifficulty")
    public int pcDifficulty = 1;

    /**
     * The timer fields apply alongside any puzzle kind, not just one group.
     */
    @SerializedName("timerEnabled")
    public boolean timerEnabled = false;
    @SerializedName("timerSeconds")
    public int timerSeconds = 60;

    // SHAKE parameters
    @SerializedName("shakeWoId")
    public String shakeWoId = "";
    @SerializedName("shakeOnActivate")
    public boolean shakeOnActivate = false;
    @SerializedName("shakeIntensityPuzzle")
    public float shakeIntensityPuzzle = 0.5f;
    @SerializedName("shakeDurationSeconds")
    public int shakeDurationSeconds = 3;

    @SerializedName("sourceMaps")
    public List<PuzzleSourceMap> sourceMaps = new ArrayList<>();

    /**
     * Ties one world object id to a piece index, starting at 1 by default, and the message shown
     * for it.
     */
    public static class PuzzleSourceMap {
        @SerializedName("woId")
        public String woId = "";
        @SerializedName("pieceIndex")
        public int pieceIndex = 1;
        @SerializedName("customMessage")
        public String customMessage = "";
        /**
         * Either key spelling is accepted when reading; Gson writes the primary one.
         */
        @SerializedName(value = "custom_message_fr", alternate = "customMessageFr")
        public String customMessageFr = "";
        @SerializedName(value = "custom_message_en", alternate = "customMessageEn")
        public String customMessageEn = "";

        /**
         * The French text falls back to customMessage when it is null or blank. For example,
         * customMessageFr "" and customMessage "Find me" pass "Find me" together with the English
         * text to resolve.
         */
        public String displayMessage() {
            String fr = customMessageFr != null && !customMessageFr.isBlank() ? customMessageFr : customMessage;
            return net.velneza.arena.StructureLocalizedText.resolve(fr, customMessageEn);
        }
    }
}
