/*
 * Holds a fixed catalog of station modules in French and English, each tied to a machine key, plus
 * helpers that turn it into terminal text. Severity gives each level a suffix letter, a label, a
 * meaning and an ARGB color. Text picks one language from a boolean flag, and Entry combines these
 * and builds the reference code. severityAt maps a player's machine level onto the severity an
 * entry shows, and forMachine finds an entry by its key. The remaining static methods return fixed
 * header, status and warning lines in the chosen language.
 */
package net.velneza.pokeadventure;

import java.util.List;

/**
 * Diagnostic terminal catalog.
 *
 * Bilingual entries describing each station module: its severity, state,
 * findings, consequences and a recalled line.
 */
public final class PokeAdventureStationLog {
    /**
     * Private constructor: the class is never instantiated and only its static members are used.
     */
    private PokeAdventureStationLog() {}

    public enum Severity {
        /**
         * Each constant carries the single letter that code(Severity) appends to the reference, so
         * the same module reads "NRG-014c" while CRITICAL and "NRG-014n" once NOMINAL.
         */
        NOMINAL('n'), WARNING('a'), CRITICAL('c'), FAILURE('d'), SEALED('s');

        private final char suffix;

        Severity(char suffix) {
            this.suffix = suffix;
        }

        public char suffix() {
            return suffix;
        }

        /**
         * The flag selects English when true and French otherwise. NOMINAL returns the same word
         * in both languages.
         */
        public String label(boolean english) {
            return switch (this) {
                case NOMINAL -> english ? "NOMINAL" : "NOMINAL";
                case WARNING -> english ? "WARNING" : "AVERTISSEMENT";
                case CRITICAL -> english ? "CRITICAL" : "CRITIQUE";
                case FAILURE -> english ? "FAILURE" : "DÉFAILLANCE";
                case SEALED -> english ? "SEALED" : "SCELLÉ";
            };
        }

        /** One plain line on what the severity means. */
        public String meaning(boolean english) {
            return switch (this) {
                case NOMINAL -> english ? "In service. Nothing to do." : "En service. Rien à faire.";
                case WARNING -> english ? "In service, degraded or on reserve." : "En service, mais dégradé ou sur réserve.";
                case CRITICAL -> english ? "Stopped. Sound structure: simple restart." : "Arrêté. Structure saine : remise en service simple.";
                case FAILURE -> english ? "Stopped. The structure itself is damaged." : "Arrêté. La structure elle-même est atteinte.";
                case SEALED -> english ? "The station cannot say what state this is in." : "La station ne sait pas dire dans quel état c'est.";
            };
        }

        /** ARGB color used to render the code and the status line. */
        public int color() {
            return switch (this) {
                case NOMINAL -> 0xFF6FAE8C;
                case WARNING -> 0xFFA89159;
                case CRITICAL -> 0xFFD28F41;
                case FAILURE -> 0xFFC9664F;
                case SEALED -> 0xFF9184B4;
            };
        }
    }

    /** A prose string that exists in both languages. */
    public record Text(String fr, String en) {
        /**
         * Returns whichever field matches the flag, exactly as stored, with no fallback to the
         * other language.
         */
        public String of(boolean english) {
            return english ? en : fr;
        }
    }

    /**
     * One log entry.
     *
     * @param prefix    station module (ARC, NRG, BOT…)
     * @param number    zero-padded reference within the module
     * @param machineKey machine that restores this entry; empty = not repairable
     */
    public record Entry(String prefix, int number, Severity severity, String machineKey,
                        Text name, Text state, Text finding, Text consequence, Text recall) {
        /**
         * Uses the severity stored in the entry, which is its unrepaired state. Callers that need
         * the state after repair pass a severity from severityAt to the overload.
         */
        public String code() {
            return code(severity);
        }

        public String code(Severity at) {
            // %03d zero-pads the number to at least three digits. For example, ("NRG", 14) at
            // CRITICAL gives "NRG-014c", and ("ONX", 0) at SEALED gives "ONX-000s". Numbers above
            // 999 print in full with no truncation.
            return String.format("%s-%03d%s", prefix, number, at.suffix());
        }

        public boolean repairable() {
            // A blank key means no machine restores the entry. Among the listed entries only ONX
            // has an empty key, so it is the only one not repairable.
            return !machineKey.isBlank();
        }
    }

    /**
     * Takes the strings in French-then-English pairs and wraps each pair in a Text. This matches
     * the record's (fr, en) order, so the argument order in ENTRIES must stay French first.
     */
    private static Entry entry(String prefix, int number, Severity severity, String machineKey,
                               String nameFr, String nameEn, String stateFr, String stateEn,
                               String findingFr, String findingEn, String consequenceFr, String consequenceEn,
                               String recallFr, String recallEn) {
        return new Entry(prefix, number, severity, machineKey,
                new Text(nameFr, nameEn), new Text(stateFr, stateEn),
                new Text(findingFr, findingEn), new Text(consequenceFr, consequenceEn),
                new Text(recallFr, recallEn));
    }

    /**
     * List.of makes the catalog unmodifiable, and the screen prints it in this list order, not in
     * module-number order. Every machine key is distinct, so each key maps to a single entry.
     */
    private static final List<Entry> ENTRIES = List.of(
            entry("ARC", 1, Severity.WARNING, "pc", "Archives", "Archives",
                    "En ligne — sur réserve propre", "Online — on its own reserve",
                    "Alimentation principale absente. Le module d'archivage tient sur sa propre cellule : 4 %. Synthèse vocale hors service, sortie texte uniquement.",
                    "Main power absent. The archive module runs on its own cell: 4%. Voice synthesis offline, text output only.",
                    "Stockage et préparation d'équipe : disponibles. Restauration supplémentaire : non garantie.",
                    "Storage and team preparation: available. Further restoration: not guaranteed.",
                    "« Les archives. C'est là qu'on rangeait ce qu'on ne voulait pas perdre. »",
                    "\"The archives. That's where we kept what we didn't want to lose.\""),
            entry("NRG", 14, Severity.CRITICAL, "generator", "Centrale énergétique", "Power generator",
                    "Hors ligne — cœur en sécurité", "Offline — core locked down",
                    "Le cœur n'est pas rompu. Il s'est verrouillé pendant la Résonance et n'a jamais été relancé. Distribution nulle sur tous les ponts.",
                    "The core is not broken. It locked down during the Resonance and was never restarted. No distribution on any deck.",
                    "Énergie d'expédition : 0. Alimentation des cellules de restauration : aucune.",
                    "Expedition energy: 0. Restoration cell supply: none.",
                    "« Ce n'est pas cassé. C'est éteint. Quelqu'un l'a éteint. »",
                    "\"It isn't broken. It's switched off. Someone switched it off.\""),
            entry("OPS", 45, Severity.CRITICAL, "builders_barracks", "Caserne de bâtisseurs", "Builders barracks",
                    "Critique — effectif nul", "Critical — no personnel",
                    "Dortoirs praticables, matériel rangé. Registre d'affectation vide.",
                    "Dormitories usable, equipment stowed. Assignment register empty.",
                    "Aucun bâtisseur : un seul chantier à la fois, et tout reste manuel.",
                    "No builders: one worksite at a time, and everything stays manual.",
                    "« Il y avait du monde ici. Le registre a été vidé. Pas perdu. Vidé. »",
                    "\"There were people here. The register was emptied. Not lost. Emptied.\""),
            entry("BOT", 52, Severity.FAILURE, "field", "Mini-Champs", "Mini-fields",
                    "Défaillant — irrigation rompue", "Failure — irrigation broken",
                    "Conduites sectionnées, bassin vidé. Substrat toujours vivant sous la couche de cendre.",
                    "Pipes severed, basin drained. Substrate still alive under the ash.",
                    "Culture des Noigrumes : arrêtée. Plus de matière première pour les Balls.",
                    "Apricorn growing: stopped. No raw material left for Balls.",
                    "« Ça pousse encore. Ça n'a pas attendu qu'on revienne. »",
                    "\"It's still growing. It didn't wait for us to come back.\""),
            entry("ATL", 36, Severity.CRITICAL, "atelier", "Atelier", "Workshop",
                    "Critique — outillage dispersé", "Critical — tools scattered",
                    "Structure intacte. Établis renversés, gabarits éparpillés au sol. Inventaire complet : aucune pièce manquante.",
                    "Structure intact. Benches overturned, jigs scattered on the floor. Full inventory: nothing missing.",
                    "Fabrication : aucun emplacement actif. Aucune Ball, aucun objet assemblé.",
                    "Crafting: no active slot. No Balls, nothing assembled.",
                    "« Rien n'est cassé ici. Il faut juste tout remettre en place. »",
                    "\"Nothing is broken here. It just all needs putting back.\""),
            entry("EXT", 121, Severity.FAILURE, "mine", "Mine", "Mine",
                    "Défaillant — galerie obstruée", "Failure — gallery blocked",
                    "Puits d'extraction effondré sur seize mètres. Aucun front de taille accessible depuis la Résonance.",
                    "Extraction shaft collapsed over sixteen metres. No working face reachable since the Resonance.",
                    "Extraction de minerai : arrêtée. Sans elle, le fourneau n'a rien à fondre.",
                    "Ore extraction: stopped. Without it, the furnace has nothing to smelt.",
                    "« On descendait chercher ce que la station ne savait pas fabriquer. »",
                    "\"We went down for what the station couldn't make itself.\""),
            entry("FUS", 98, Severity.FAILURE, "furnace", "Fourneau", "Furnace",
                    "Défaillant — chambre effondrée", "Failure — chamber collapsed",
                    "Chambre de fusion effondrée. Ressources non auto-stabilisées. Risque de dispersion à la remise en charge.",
                    "Smelting chamber collapsed. Resources not self-stabilising. Dispersal risk on restart.",
                    "Transformation du fer et cuissons : impossibles.", "Iron working and baking: impossible.",
                    "« Le fourneau. C'est là qu'on rendait le minerai utilisable. »",
                    "\"The furnace. That's where we made the ore usable.\""),
            entry("OVO", 7, Severity.FAILURE, "nursery", "Nursery", "Nursery",
                    "Défaillant — incubation suspendue", "Failure — incubation suspended",
                    "Thermorégulation à l'arrêt depuis la Résonance. Contenu des couveuses : intact. Aucune perte enregistrée.",
                    "Thermal regulation halted since the Resonance. Incubator contents: intact. No losses recorded.",
                    "Incubation des œufs : suspendue.", "Egg incubation: suspended.",
                    "« Eux, ils n'ont jamais été restaurés. Ils sont d'origine. »",
                    "\"They were never restored. They're the originals.\""),
            entry("MEM", 3, Severity.FAILURE, "study", "Centre d'étude", "Study center",
                    "Défaillant — index corrompu", "Failure — index corrupted",
                    "Les fiches sont là. La table qui dit où elles sont ne l'est plus. Aucune donnée détruite, aucune donnée atteignable.",
                    "The records are there. The table saying where they are is not. No data destroyed, no data reachable.",
                    "Analyse et apprentissage : indisponibles.", "Analysis and study: unavailable.",
                    "« Tout est encore écrit. Personne ne sait plus dans quel ordre. »",
                    "\"It's all still written. Nobody knows in what order any more.\""),
            entry("ONX", 0, Severity.SEALED, "", "Téléporteur Onyx", "Onyx Teleporter",
                    "Scellé — sous surveillance", "Sealed — under watch",
                    "Fonctionnel. Coordonnées de sortie non déterministes. Aucune anomalie à signaler.",
                    "Operational. Exit coordinates non-deterministic. No anomaly to report.",
                    "Passages : ouverts. Destination : non garantie.", "Passages: open. Destination: not guaranteed.",
                    "« “Aucune anomalie.” C'est écrit comme ça depuis le début. C'est ça, l'anomalie. »",
                    "\"'No anomaly.' It has read that way from the start. That is the anomaly.\""));

    public static List<Entry> entries() {
        // Returns the shared unmodifiable list itself, the same instance on every call. Callers
        // can read it but cannot add, remove or replace entries.
        return ENTRIES;
    }

    public static Entry forMachine(String machineKey) {
        // Rejecting null or blank keys before the loop keeps a blank lookup from matching ONX's
        // empty key. A null key also never reaches equals.
        if (machineKey == null || machineKey.isBlank()) return null;
        for (Entry entry : ENTRIES) {
            // Returns the first entry whose key is equal. If nothing matches, the loop ends and
            // the method returns null.
            if (machineKey.equals(entry.machineKey())) return entry;
        }
        return null;
    }

    /** Severity an entry shows once its machine reached the given level. */
    public static Severity severityAt(Entry entry, int machineLevel) {
        // A missing entry is shown as SEALED, the state the station cannot describe.
        if (entry == null) return Severity.SEALED;
        // Entries with no machine keep their stored severity whatever level is passed, so ONX
        // stays SEALED.
        if (!entry.repairable()) return entry.severity();
        // Any level of 1 or more counts as restored. For example, BOT-052 (FAILURE) with a field
        // level of 2 shows NOMINAL, while a level of 0 or below keeps FAILURE.
        return machineLevel >= 1 ? Severity.NOMINAL : entry.severity();
    }

    public static String restorationHeader(int cycle, boolean english) {
        // Math.max clamps the number to at least 1, so a cycle of 0 or less prints "#1" and a
        // cycle of 3 prints "#3".
        return (english ? "RESTORATION — CYCLE #" : "RESTAURATION — CYCLE #") + Math.max(1, cycle);
    }

    public static String patternLine(boolean english) {
        // This and the next three methods take only the language flag and return fixed text. Both
        // language variants are hard-coded here.
        return english ? "PATTERN ...................... RECOVERED" : "MOTIF ......................... RETROUVÉ";
    }

    public static String memoryLine(boolean english) {
        return english ? "MEMORY INTEGRITY ............. 0 %" : "INTÉGRITÉ MÉMORIELLE .......... 0 %";
    }

    public static String warning(boolean english) {
        return english ? "WARNING — below 4%, no further restoration can be guaranteed."
                : "AVERTISSEMENT — sous 4 %, aucune restauration supplémentaire ne peut être garantie.";
    }

    public static String header(boolean english) {
        return english ? "ARCHIVE TERMINAL — ONYX-03" : "TERMINAL D'ARCHIVAGE — ONYX-03";
    }
}
