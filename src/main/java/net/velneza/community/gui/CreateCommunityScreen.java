/*
 * Collects a new community's name, tag, colour, description and membership type, then runs a
 * two-step flow around a server quote. A first press of the create button validates the form and
 * fetches a quote from CommunityManager's API, which switches the screen into a confirmation modal
 * and hides the form widgets. A second press while the quote is live either submits the creation
 * or, when the quote reports insufficient funds, saves a deposit intent and opens
 * BankTransactionConfirmScreen. The flags awaitingConfirmation, pendingQuote and working gate
 * input, drawing and repeated requests, and async results are applied through field_22787.execute.
 */
package net.velneza.community.gui;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.pokecrypto.BankTransactionConfirmScreen;
import net.velneza.community.CommunityCreationDepositIntent;
import net.velneza.community.CommunityManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7529;

public class CreateCommunityScreen extends class_437 {

    private final class_437 parent;
    
    // Widget fields
    private class_342 nameField;
    private class_342 tagField;
    private class_342 colorField;
    private class_7529 descriptionField;

    /**
     * Set by the three mode buttons to "open", "apply" or "invite", but the constructor may seed
     * any other string from its type argument, in which case no mode button gets style 0.
     */
    private String selectedType = "open";
    private String statusMsg = "";
    private int statusColor = 0xFFFFFFFF;
    /**
     * Server quote JSON kept while the modal is up. Every reset path clears it together with
     * awaitingConfirmation, and the modal is drawn only when both are set.
     */
    private JsonObject pendingQuote;
    /**
     * Epoch milliseconds read from "expires_at_ms" and compared with System.currentTimeMillis; a
     * missing key yields 0, so the quote counts as already expired on the next press.
     */
    private long quoteExpiresAtMs;
    private boolean awaitingConfirmation;
    /**
     * Stops confirmCreate from starting a second quote fetch or submission while one is in flight;
     * each completion callback resets it whatever the outcome.
     */
    private boolean working;

    /**
     * The initial values are only used by the first layout build; later rebuilds copy the live
     * widget text instead, so switching mode keeps what was typed.
     */
    private final String initialName;
    private final String initialTag;
    private final String initialType;
    private final String initialColor;
    private final String initialDescription;
    /**
     * When true, the first layout build queues confirmCreate automatically so a screen reopened
     * with pre-filled values goes straight to a fresh quote.
     */
    private boolean refreshAfterDeposit;

    private int panelW = 340;
    private int panelH = 340;
    
    private ArenaModernButton openButton;
    private ArenaModernButton applyButton;
    private ArenaModernButton inviteButton;
    private ArenaModernButton createButton;
    private ArenaModernButton cancelButton;

    public CreateCommunityScreen(class_437 parent) {
        // Defaults to the open type, colour #A855F7, empty text and no automatic quote fetch.
        this(parent, "", "", "open", "#A855F7", "", false);
    }

    /**
     * Null arguments fall back to the same defaults as the short constructor, and selectedType
     * starts from the given type.
     */
    public CreateCommunityScreen(class_437 parent, String name, String tag, String type, String color, String description, boolean refreshAfterDeposit) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Create a community" : "Créer une communauté"));
        this.parent = parent;
        this.initialName = name == null ? "" : name;
        this.initialTag = tag == null ? "" : tag;
        this.initialType = type == null ? "open" : type;
        this.initialColor = color == null ? "#A855F7" : color;
        this.initialDescription = description == null ? "" : description;
        this.refreshAfterDeposit = refreshAfterDeposit;
        this.selectedType = initialType;
    }

    @Override
    protected void method_25426() {
        // Mode buttons call this method again, so the current widget text is read before new
        // widgets replace the old ones; on the first call the fields are still null and the
        // initial values are used.
        this.method_37067(); // Clear all Widgets
        final String nameValue = this.nameField != null ? this.nameField.method_1882() : initialName;
        final String tagValue = this.tagField != null ? this.tagField.method_1882() : initialTag;
        final String colorValue = this.colorField != null ? this.colorField.method_1882() : initialColor;
        final String descriptionValue = this.descriptionField != null ? this.descriptionField.method_44405() : initialDescription;
        
        final int cx = this.field_22789 / 2;
        final int cy = this.field_22790 / 2;
        // Top-left corner of the centred 340x340 panel: with field_22789 854 and field_22790 480,
        // cx is 427, cy is 240, px is 257 and py is 70.
        final int px = cx - panelW / 2;
        final int py = cy - panelH / 2;

        // Name Text Field
        this.nameField = new class_342(this.field_22793, px + 20, py + 52, 190, 20, class_2561.method_43470(tr("Nom", "Name")));
        this.nameField.method_1880(32);
        this.nameField.method_1852(nameValue); // pré-remplissage si retour secure deposit
        this.nameField.method_47404(class_2561.method_43470(tr("Nom de la communauté…", "Community name…")));
        this.method_37063(this.nameField);

        // Tag Text Field
        this.tagField = new class_342(this.field_22793, px + 220, py + 52, 80, 20, class_2561.method_43471("velneza.community.tag"));
        // method_1880 gets 6 here and 7 for the colour field, matching the longest tag and the
        // "#RRGGBB" form that confirmCreate accepts.
        this.tagField.method_1880(6);
        this.tagField.method_1852(tagValue); // pré-remplissage
        this.tagField.method_47404(class_2561.method_43470("TAG"));
        this.method_37063(this.tagField);

        // Color Text Field
        this.colorField = new class_342(this.field_22793, px + 20, py + 95, 110, 20, class_2561.method_43470(tr("Couleur", "Colour")));
        this.colorField.method_1880(7);
        this.colorField.method_1852(colorValue);
        this.method_37063(this.colorField);

        // Multi-line Description Field
        this.descriptionField = new class_7529(this.field_22793, px + 20, py + 138, panelW - 40, 44, class_2561.method_30163(""), class_2561.method_43470(tr("Description", "Description")));
        this.descriptionField.method_44402(500);
        this.descriptionField.method_44400(descriptionValue);
        this.method_37063(this.descriptionField);

        int by = py + 208;
        // Three buttons with 4-pixel gaps: (340 - 48) / 3 = 97, placing them at px+20, px+121 and
        // px+222, so the last one ends at px+319.
        int typeBtnW = (panelW - 48) / 3;

        // Mode Open Button
        this.openButton = new ArenaModernButton(px + 20, by, typeBtnW, 22, class_2561.method_43470(tr("🌐 Ouverte", "🌐 Open")), btn -> {
            this.selectedType = "open";
            method_25426(); // Rebuild layout
        }, "open".equals(selectedType) ? 0 : 2);
        this.method_37063(this.openButton);
        
        // Mode Apply Button
        this.applyButton = new ArenaModernButton(px + 24 + typeBtnW, by, typeBtnW, 22, class_2561.method_43470(tr("📝 Candidat.", "📝 Apply")), btn -> {
            this.selectedType = "apply";
            method_25426(); // Rebuild layout
        }, "apply".equals(selectedType) ? 0 : 2);
        this.method_37063(this.applyButton);
        
        // Mode Invite Button
        this.inviteButton = new ArenaModernButton(px + 28 + typeBtnW * 2, by, typeBtnW, 22, class_2561.method_43470(tr("🔒 Privée", "🔒 Invite")), btn -> {
            this.selectedType = "invite";
            method_25426(); // Rebuild layout
        }, "invite".equals(selectedType) ? 0 : 2);
        this.method_37063(this.inviteButton);

        // Confirm / Cancel Buttons
        this.createButton = new ArenaModernButton(px + 20, py + 258, panelW - 40, 24, class_2561.method_43470(tr("§6§l✦ OBTENIR LE DEVIS", "§6§l✦ GET QUOTE")), btn -> confirmCreate(), 0);
        this.method_37063(this.createButton);

        this.cancelButton = new ArenaModernButton(px + (panelW - 120) / 2, py + 292, 120, 20, class_2561.method_43470(tr("Annuler", "Cancel")), btn -> {
            // Inside the modal, cancel returns to the form and keeps the entered values; otherwise
            // it hands control back to parent through method_1507.
            if (awaitingConfirmation) {
                awaitingConfirmation = false;
                pendingQuote = null;
                createButton.method_25355(class_2561.method_43470(tr("§6§l✦ OBTENIR LE DEVIS", "§6§l✦ GET QUOTE")));
                createButton.field_22763 = true;
                statusMsg = "";
                updateWidgetVisibility();
            } else {
                this.field_22787.method_1507(parent);
            }
        }, 2);
        this.method_37063(this.cancelButton);

        // On cache les champs dès l'initialisation si on est déjà en confirmation
        updateWidgetVisibility();

        // Relance automatique si retour de dépôt sécurisé
        if (refreshAfterDeposit && this.field_22787 != null) {
            // Cleared before queuing, so later rebuilds from the mode buttons do not fetch another
            // quote.
            refreshAfterDeposit = false;
            // Deferred through execute rather than called directly, so confirmCreate runs after
            // this build has finished creating the fields it reads.
            this.field_22787.execute(this::confirmCreate);
        }
    }

    private void updateWidgetVisibility() {
        // Only the form inputs and mode buttons are hidden; createButton and cancelButton stay
        // visible because the modal reuses them. The null checks cover calls made before the first
        // build.
        boolean showForm = !awaitingConfirmation;
        if (nameField != null) nameField.field_22764 = showForm;
        if (tagField != null) tagField.field_22764 = showForm;
        if (colorField != null) colorField.field_22764 = showForm;
        if (descriptionField != null) descriptionField.field_22764 = showForm;
        if (openButton != null) openButton.field_22764 = showForm;
        if (applyButton != null) applyButton.field_22764 = showForm;
        if (inviteButton != null) inviteButton.field_22764 = showForm;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key code 256 in the modal runs the same reset as the cancel button and consumes the
        // event.
        if (awaitingConfirmation && keyCode == 256) {
            awaitingConfirmation = false;
            pendingQuote = null;
            if (createButton != null) {
                createButton.method_25355(class_2561.method_43470(tr("§6§l✦ OBTENIR LE DEVIS", "§6§l✦ GET QUOTE")));
                createButton.field_22763 = true;
            }
            statusMsg = "";
            updateWidgetVisibility();
            return true;
        }
        // In form mode each key is offered to every field in turn before super; while the modal is
        // up these direct forwards are skipped.
        if (!awaitingConfirmation) {
            if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (tagField != null && tagField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (colorField != null && colorField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (descriptionField != null && descriptionField.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Characters follow the same rule as keys: they are forwarded to the fields only when no
        // confirmation is pending.
        if (!awaitingConfirmation) {
            if (nameField != null && nameField.method_25400(chr, modifiers)) return true;
            if (tagField != null && tagField.method_25400(chr, modifiers)) return true;
            if (colorField != null && colorField.method_25400(chr, modifiers)) return true;
            if (descriptionField != null && descriptionField.method_25400(chr, modifiers)) return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (awaitingConfirmation) {
            // This geometry must stay equal to the one in method_25394. The width is capped at 350
            // with a 10-pixel margin on each side: at width 854, mw is 350 and mx is 252, and the
            // close cross is the 14x14 box at the top right.
            int mw = Math.min(350, field_22789 - 20), mh = 175;
            int mx = (field_22789 - mw) / 2, my = (field_22790 - mh) / 2;
            
            // Bouton Retour / close cross
            if (mouseX >= mx + mw - 22 && mouseX <= mx + mw - 8 && mouseY >= my + 8 && mouseY <= my + 22) {
                awaitingConfirmation = false;
                pendingQuote = null;
                if (createButton != null) {
                    createButton.method_25355(class_2561.method_43470(tr("§6§l✦ OBTENIR LE DEVIS", "§6§l✦ GET QUOTE")));
                    createButton.field_22763 = true;
                }
                statusMsg = "";
                updateWidgetVisibility();
                return true;
            }
            // Clics sur les boutons de la modale (au dessus des blocks invisibles)
            if (createButton != null && createButton.method_25402(mouseX, mouseY, button)) return true;
            if (cancelButton != null && cancelButton.method_25402(mouseX, mouseY, button)) return true;
            
            return true; // bloquer les autres interactions sur l'arrière-plan
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Pas de fond par défaut : le panneau dessine le sien
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;

        // --- PANEL OPACITY MATTE ---
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xDD040814); // Dim background
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, panelW, panelH, 14, 0xFF0B1120, 0x3538BDF8, 1);
        
        ctx.method_25300(this.field_22793, "§6❖ §f§l" + tr("CRÉER UNE COMMUNAUTÉ", "CREATE A COMMUNITY"), cx, py + 12, 0xFFFFFFFF);
        ctx.method_25300(this.field_22793, "§7" + tr("Base : 2,000,000$ PokéDollars + frais LWC", "Base: 2,000,000$ PokéDollars + LWC fee"), cx, py + 24, 0xFF94A3B8);

        if (!awaitingConfirmation) {
            ctx.method_51433(this.field_22793, "§7" + tr("Nom :", "Name:"), px + 20, py + 41, 0xFF94A3B8, false);
            ctx.method_51433(this.field_22793, "§7Tag [2-6]:", px + 220, py + 41, 0xFF94A3B8, false);
            ctx.method_51433(this.field_22793, "§7" + tr("Couleur (#Hex) :", "Colour (#Hex):"), px + 20, py + 84, 0xFF94A3B8, false);
            
            // Preview Couleur
            String colStr = colorField != null ? colorField.method_1882().trim() : "#A855F7";
            int parsedCol = 0xFFA855F7;
            try {
                if (colStr.startsWith("#") && colStr.length() == 7) {
                    parsedCol = 0xFF000000 | Integer.parseInt(colStr.substring(1), 16);
                }
            } catch (Exception ignored) {}
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 138, py + 95, 20, 20, 6, parsedCol, 0x60FFFFFF, 1);

            // Preview Tag Badge
            String tagText = tagField != null ? tagField.method_1882().trim().toUpperCase(Locale.ROOT) : "";
            if (!tagText.isBlank()) {
                String badgeStr = "[" + tagText + "]";
                int tw = this.field_22793.method_1727(badgeStr);
                ModernRenderer.drawRoundedRectWithBorder(ctx, px + 170, py + 95, tw + 14, 20, 6, 0x40000000, parsedCol, 1);
                ctx.method_25300(this.field_22793, badgeStr, px + 170 + (tw + 14) / 2, py + 101, parsedCol);
            }

            ctx.method_51433(this.field_22793, "§7" + tr("Description de la communauté :", "Community description:"), px + 20, py + 126, 0xFF94A3B8, false);
            ctx.method_51433(this.field_22793, "§7" + tr("Mode d'adhésion :", "Membership mode:"), px + 20, py + 195, 0xFF94A3B8, false);
        }

        // Message d'Erreur / Status
        if (!statusMsg.isEmpty()) {
            // Drawn at py + 288, between the create and cancel buttons, and shown in both form and
            // modal modes.
            ctx.method_25300(this.field_22793, statusMsg, cx, py + panelH - 52, statusColor);
        }

        // Widgets are drawn after the form labels and before the modal, so the modal covers them.
        super.method_25394(ctx, mouseX, mouseY, delta);

        // --- DESSIN DE LA CONFIRMATION ---
        if (awaitingConfirmation && pendingQuote != null) {
            // The transform change on method_51448 is paired with the call at the end of this
            // block, so the depth offset applies only to the modal.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, 400); // Dessiner la modale au premier plan
            
            int mw = Math.min(350, field_22789 - 20), mh = 175;
            int mx = (field_22789 - mw) / 2, my = (field_22790 - mh) / 2;
            
            // Ombre modale
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0000000);
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, mx, my, mw, mh, 14, 0xFF0B132B, 0xFFFBBF24, 1);
            
            // Bouton fermeture
            boolean hovClose = mouseX >= mx + mw - 22 && mouseX <= mx + mw - 8 && mouseY >= my + 8 && mouseY <= my + 22;
            ModernRenderer.drawRoundedRectWithBorder(ctx, mx + mw - 22, my + 8, 14, 14, 4, hovClose ? 0xCCEF4444 : 0x40EF4444, 0xFFEF4444, 1);
            ctx.method_25300(this.field_22793, "§f✕", mx + mw - 15, my + 10, 0xFFFFFFFF);

            ctx.method_25300(this.field_22793, "§6✦ " + tr("CONFIRMER LA CRÉATION", "CONFIRM CREATION"), this.field_22789 / 2, my + 14, 0xFFFFD700);
            
            int qy = my + 38;
            // Missing amount keys read as 0 and show as "0$"; each line is centred on the screen
            // 15 pixels below the previous one.
            drawQuoteLine(ctx, tr("Base PokéDollars", "Base PokéDollars"), integer(pendingQuote, "base_pokedollar"), qy);
            qy += 15;
            drawQuoteLine(ctx, tr("Frais après réduction", "Fee after discount"), integer(pendingQuote, "fee_pokedollar"), qy);
            qy += 15;
            drawQuoteLine(ctx, tr("Total PokéDollars", "Total PokéDollars"), integer(pendingQuote, "total_pokedollar"), qy);
            qy += 18;

            // Missing payment_split gives an empty object from object(), so both split parts print
            // as 0.000000.
            ctx.method_25300(this.field_22793, String.format(Locale.ROOT, "§b%.6f LWC §7(§dLWRC %.6f §7+ §9LWC %.6f§7)",
                    decimal(pendingQuote, "total_lwc"),
                    decimal(object(pendingQuote, "payment_split"), "lwrc"),
                    decimal(object(pendingQuote, "payment_split"), "lwc")), this.field_22789 / 2, qy, 0xFFFFFFFF);
            
            // Rounds up to whole seconds: 4,001 ms left gives (4001 + 999) / 1000 = 5. The count
            // never goes below 0, and the badge turns red at 5 seconds or less. Expiry itself is
            // enforced only in confirmCreate.
            long seconds = Math.max(0, (quoteExpiresAtMs - System.currentTimeMillis() + 999L) / 1000L);
            qy += 18;
            String timerBadge = tr("⏱ Devis figé : ", "⏱ Quote locked: ") + seconds + "s";
            int tbw = this.field_22793.method_1727(timerBadge) + 16;
            int badgeCol = seconds <= 5 ? 0xFFEF4444 : 0xFF38BDF8;
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.field_22789 / 2 - tbw / 2, qy, tbw, 18, 5, 0x30000000, badgeCol, 1);
            ctx.method_25300(this.field_22793, timerBadge, this.field_22789 / 2, qy + 5, badgeCol);

            ctx.method_51448().method_22909();
        }
    }

    private void confirmCreate() {
        // The field reads below assume the layout has already been built at least once.
        if (working) return;
        String name = nameField.method_1882().trim();
        String tag = tagField.method_1882().trim().toUpperCase(Locale.ROOT);
        String desc = descriptionField.method_44405().trim();

        // Checks run in the order name, tag, colour; the first failure sets a red status and
        // returns before any network call.
        if (name.isEmpty()) {
            statusMsg = tr("Le nom ne peut pas être vide !", "The name cannot be empty!");
            statusColor = 0xFFFF5555;
            return;
        }
        // Checked after uppercasing, so "ab1" passes as "AB1", while "a" and "AB-1" fail.
        if (!tag.matches("[A-Z0-9]{2,6}")) {
            statusMsg = tr("§cLe tag doit contenir 2 à 6 lettres/chiffres.", "§cTag must contain 2 to 6 letters/digits.");
            statusColor = 0xFFFF5555;
            return;
        }

        String color = colorField.method_1882().trim();
        if (!color.matches("#[0-9A-Fa-f]{6}")) {
            statusMsg = tr("Couleur invalide ! (#RRGGBB)", "Invalid colour! (#RRGGBB)");
            statusColor = 0xFFFF5555;
            return;
        }

        // Second press with a quote held: the expiry check comes first, then an insufficient quote
        // goes to the deposit flow, and otherwise the creation is submitted.
        if (awaitingConfirmation && pendingQuote != null) {
            // An expired quote returns to the form with a refresh label; because
            // awaitingConfirmation is now false, the next press fetches a new quote.
            if (System.currentTimeMillis() >= quoteExpiresAtMs) {
                awaitingConfirmation = false;
                pendingQuote = null;
                updateWidgetVisibility();
                statusMsg = tr("§eDevis expiré : actualisez avant de confirmer.", "§eQuote expired: refresh before confirming.");
                createButton.method_25355(class_2561.method_43470(tr("§6§lACTUALISER LE DEVIS", "§6§lREFRESH QUOTE")));
                return;
            }
            if (!bool(pendingQuote, "sufficient")) {
                beginSecureDeposit(name, tag, selectedType, color, desc);
                return;
            }
            submitConfirmed(name, tag, selectedType, color, desc);
            return;
        }

        statusMsg = tr("§eCalcul du cours LWC et des frais…", "§eCalculating LWC rate and fees…");
        statusColor = 0xFFFFFF55;
        working = true;
        
        // The completion runs through field_22787.execute, so all screen state changes inside
        // happen on that executor; a reply without "quote_id" counts as a failure.
        CommunityManager.get().getApi().fetchCreationQuote().whenComplete((quote, error) -> field_22787.execute(() -> {
            working = false;
            if (error != null || quote == null || !quote.has("quote_id")) {
                statusMsg = "§c" + localError(error);
                statusColor = 0xFFFF5555;
                return;
            }
            pendingQuote = quote;
            quoteExpiresAtMs = longValue(quote, "expires_at_ms");
            awaitingConfirmation = true;
            updateWidgetVisibility();
            boolean sufficient = bool(quote, "sufficient");
            createButton.method_25355(class_2561.method_43470(sufficient
                    ? tr("§a§l✔ CONFIRMER ET PAYER", "§a§l✔ CONFIRM & PAY")
                    : tr("§e§lDÉPOSER LE MANQUANT", "§e§lDEPOSIT MISSING FUNDS")));
            JsonObject depositQuote = object(quote, "deposit_quote");
            // The button stays usable when funds suffice, or when a deposit is possible because
            // deposit_quote carries a gross amount and a banker is available. beginSecureDeposit
            // rechecks both.
            createButton.field_22763 = sufficient || (depositQuote.has("gross_pokedollar") && bool(depositQuote, "banker_available"));
            statusMsg = sufficient
                    ? tr("§aDevis prêt. Vérifiez puis confirmez.", "§aQuote ready. Review and confirm.")
                    : tr("§cLWC + LWRC insuffisants. Effectuez un dépôt sécurisé.", "§cInsufficient LWC + LWRC. Make a secure deposit.");
        }));
    }

    private void beginSecureDeposit(String name, String tag, String type, String color, String desc) {
        // A missing deposit_quote or gross amount reads as 0, so the check below rejects it.
        JsonObject deposit = object(pendingQuote, "deposit_quote");
        double gross = decimal(deposit, "gross_pokedollar");
        if (gross <= 0D || !bool(deposit, "banker_available")) {
            statusMsg = tr("§cAucun banquier sécurisé n'est disponible pour ce dépôt.", "§cNo secured banker is currently available for this deposit.");
            statusColor = 0xFFFF5555;
            return;
        }
        // The intent is stored before the bank screen opens; if prepare fails, nothing opens and
        // no deposit starts. This screen is passed as the bank screen's parent.
        if (!CommunityCreationDepositIntent.prepare(name, tag, type, color, desc, gross)) {
            statusMsg = tr("§cImpossible de sécuriser la reprise. Aucun dépôt lancé.",
                    "§cCould not persist recovery. No deposit was started.");
            statusColor = 0xFFFF5555;
            return;
        }
        this.field_22787.method_1507(new BankTransactionConfirmScreen(this, "DEPOSIT", gross));
    }

    private void submitConfirmed(String name, String tag, String type, String color, String desc) {
        working = true;
        // Disabled until the callback either leaves the screen or re-enables it on failure.
        createButton.field_22763 = false;
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("tag", tag);
        body.addProperty("type", type);
        body.addProperty("color", color);
        body.addProperty("description", desc);
        // Ties the submission to the quote the user reviewed; the idempotency key gets a new
        // random UUID on every call, so each press sends a distinct key.
        body.addProperty("quote_id", string(pendingQuote, "quote_id"));
        body.addProperty("idempotency_key", "community-create-" + UUID.randomUUID());
        // Read before the request so the refresh after success uses this value.
        String ownerUuid = this.field_22787.field_1724.method_5845();
        
        CommunityManager.get().getApi().createCommunityConfirmed(body).whenComplete((res, error) -> field_22787.execute(() -> {
            working = false;
            // Success requires a "community" key: the code then notifies, invalidates the cached
            // communities, refreshes this owner's list and opens CommunityHubScreen. Any other
            // outcome returns to the form with a refresh label and a mapped error.
            if (error == null && res != null && res.has("community")) {
                sendNotification(tr("La communauté " + name + " a été créée !", "Community " + name + " was created!"));
                CommunityManager.get().invalidateCachedCommunities();
                CommunityManager.get().refreshMyCommunities(ownerUuid);
                this.field_22787.method_1507(new CommunityHubScreen());
                return;
            }
            awaitingConfirmation = false;
            pendingQuote = null;
            createButton.field_22763 = true;
            createButton.method_25355(class_2561.method_43470(tr("§6§lACTUALISER LE DEVIS", "§6§lREFRESH QUOTE")));
            statusMsg = "§c" + localError(error);
            statusColor = 0xFFFF5555;
        }));
    }

    private void drawQuoteLine(class_332 ctx, String label, long amount, int y) {
        // Locale.US puts commas between thousands: 2000000 is shown as "2,000,000$".
        String line = label + " : §f" + String.format(Locale.US, "%,d$", amount);
        ctx.method_25300(this.field_22793, line, this.field_22789 / 2, y, 0xFFCBD5E1);
    }

    private String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }

    /**
     * Never returns null; a missing or non-object value gives a new empty JsonObject, so chained
     * reads such as decimal(object(...), key) fall back to their defaults.
     */
    private static JsonObject object(JsonObject value, String key) {
        return value != null && value.has(key) && value.get(key).isJsonObject() ? value.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * These readers catch any exception, whether from a missing key, a null value or a wrong type,
     * and return "", 0, 0 or false instead.
     */
    private static String string(JsonObject value, String key) {
        try { return value.get(key).getAsString(); } catch (Exception ignored) { return ""; }
    }

    private static long longValue(JsonObject value, String key) {
        try { return value.get(key).getAsLong(); } catch (Exception ignored) { return 0L; }
    }

    private static long integer(JsonObject value, String key) {
        return longValue(value, key);
    }

    private static double decimal(JsonObject value, String key) {
        try { return value.get(key).getAsDouble(); } catch (Exception ignored) { return 0D; }
    }

    private static boolean bool(JsonObject value, String key) {
        try { return value.get(key).getAsBoolean(); } catch (Exception ignored) { return false; }
    }

    private String localError(Throwable error) {
        // Matches by substring on the exception message. A null error becomes
        // "community_api_error" and a null message becomes "null"; both match no code and fall
        // through to the generic text.
        String raw = error == null ? "community_api_error" : String.valueOf(error.getMessage());
        if (raw.contains("community_name_taken")) return tr("Ce nom est déjà pris.", "This name is already taken.");
        if (raw.contains("community_tag_taken")) return tr("Ce tag est déjà pris.", "This tag is already taken.");
        if (raw.contains("community_tag_reserved")) return tr("Ce tag est réservé.", "This tag is reserved.");
        if (raw.contains("community_tag_invalid")) return tr("Tag invalide (2 à 6 lettres/chiffres).", "Invalid tag (2 to 6 letters/digits).");
        if (raw.contains("community_quote_expired")) return tr("Le devis a expiré.", "The quote expired.");
        if (raw.contains("community_insufficient_balance")) return tr("Solde LWC/LWRC insuffisant.", "Insufficient LWC/LWRC balance.");
        if (raw.contains("community_creation_restricted")) return tr("La création d’une communauté se débloque au Grade III — Ranger.", "Community creation unlocks at Grade III — Ranger.");
        return tr("La création a échoué. Réessayez.", "Creation failed. Try again.");
    }

    private void sendNotification(String message) {
        // A chat message is sent only when field_1724 is set; otherwise the notification is
        // dropped quietly.
        if (this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_7353(class_2561.method_43470("§5[Onyx-Com] §f" + message), false);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
