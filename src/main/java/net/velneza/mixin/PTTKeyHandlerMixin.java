package net.velneza.mixin;

import de.maxhenkel.voicechat.voice.client.PTTKeyHandler;

import net.velneza.loupgarou.LoupGarouState;
import net.velneza.pokevent.PokeventState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PTTKeyHandler.class)
public class PTTKeyHandlerMixin {

    /**
     * Only forces true; when no rule applies, the handler's own key state is returned.
     */
    @Inject(method = "isWhisperDown", at = @At("HEAD"), cancellable = true, remap = false)
    private void onIsWhisperDown(CallbackInfoReturnable<Boolean> cir) {
        // --- GESTION VOCALE LOUP-GAROU ---
        String status = LoupGarouState.getGameStatus();
        // Werewolf statuses are compared case-sensitively in lower case, while the PokéVent
        // "STARTING" state ignores case.
        boolean isGameRunning = "playing".equals(status) || "started".equals(status);

        // Si en jeu, partie lancée et participant -> chuchotement forcé
        if (LoupGarouState.isInGame() && isGameRunning && LoupGarouState.isParticipant()) {
            cir.setReturnValue(true);
            return;
        }

        // --- GESTION VOCALE POKEVENT ---
        boolean isPokeventLobbyActive = "STARTING".equalsIgnoreCase(PokeventState.gameState);
        boolean isPokeventParticipant = PokeventState.hasJoined;
        // Either admin flag exempts the player from forced whisper in the lobby.
        boolean isPokeventAdmin = PokeventState.isAdmin || PokeventState.isGlobalAdmin;

        // Si je suis participant PokeVent en lobby, et que je n'ai pas de droit d'admin -> chuchotement forcé
        if (isPokeventLobbyActive && isPokeventParticipant && !isPokeventAdmin) {
            cir.setReturnValue(true);
        }
    }
}
