/*
 * Edits a copied structure dialogue draft: text fields for names, descriptions and entry node, a
 * paged node list, and buttons to add, edit, duplicate or remove nodes, preview, stage, copy or
 * archive the dialogue. Node edits open StructureDialogueNodeScreen with a callback that writes
 * the result back by index and re-runs the layout method. Field text is pushed into the draft by
 * sync() before any step that reads the draft or rebuilds widgets, because rebuilding refills the
 * fields from the draft. A JSON signature taken at construction decides on close whether to ask
 * about unsaved changes.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.StructureDialogueDraft;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.DialogueData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class StructureDialogueEditorScreen extends class_437 {
	private static final Gson GSON = new Gson();
	/**
	 * Rows shown at once; rows sit 32 pixels apart from py + 142, which both the click test and
	 * rendering assume.
	 */
	private static final int PAGE_SIZE = 5;

	private final class_437 parent;
	private final StructureDialogueDraft dialogue;
	/**
	 * Serialized draft as first opened, compared with signature() in requestClose.
	 */
	private final String initial;
	private final Consumer<String> onStaged;

	private class_342 name;
	private class_342 nameEn;
	private class_342 description;
	private class_342 descriptionEn;
	private class_342 entry;

	/**
	 * Index into dialogue.data.nodes, or -1 for no selection; edit, duplicate and remove return
	 * early outside 0..size-1.
	 */
	private int selected = -1;
	/**
	 * First visible row, kept within 0..max(0, size - PAGE_SIZE).
	 */
	private int scroll;
	private int px;
	private int py;
	private int w = 600;
	private int h = 350;

	private String error = "";

	public StructureDialogueEditorScreen(class_437 parent, StructureDialogueDraft value) {
		this(parent, value, id -> {
		});
	}

	public StructureDialogueEditorScreen(class_437 parent, StructureDialogueDraft value, Consumer<String> onStaged) {
		super(class_2561.method_43470("Structure Dialogue Editor"));
		this.parent = parent;
		// All edits go to the object returned by copy(), not to value itself.
		this.dialogue = value.copy();
		this.onStaged = onStaged;
		// Runs after dialogue is assigned, since signature() serializes it.
		this.initial = signature();
	}

	@Override
	protected void method_25426() {
		method_37067();
		// Centers the panel: on a 1280-wide screen px = 640 - 300 = 340.
		px = field_22789 / 2 - w / 2;
		py = field_22790 / 2 - h / 2;
		name = field(px + 105, py + 42, 190, dialogue.name);
		nameEn = field(px + 105, py + 66, 190, dialogue.nameEn);
		description = field(px + 105, py + 90, 190, dialogue.description);
		descriptionEn = field(px + 305, py + 90, 190, dialogue.descriptionEn);
		entry = field(px + 105, py + 114, 190, dialogue.entryNodeId);

		button(px + 315, py + 41, 85, "+ Dialogue", b -> add("dialogue"));
		button(px + 405, py + 41, 85, "+ Condition", b -> add("condition"));
		button(px + 495, py + 41, 85, "+ Action", b -> add("action"));
		button(px + 315, py + 65, 85, "Modifier", b -> edit());
		button(px + 405, py + 65, 85, "Dupl. nœud", b -> duplicate());
		button(px + 495, py + 65, 85, "Supprimer", b -> remove());
		button(px + 315, py + 114, 175, "Aperçu conditions / choix…", b -> {
			sync();
			field_22787.method_1507(new StructureDialoguePreviewScreen(this, dialogue.data));
		});

		// The disabling loop runs before the close button is added, so only that button stays
		// active.
		if (StructureEditMode.isReadOnly()) {
			for (class_364 child : method_25396())
				if (child instanceof class_339 widget)
					widget.field_22763 = false;
			button(px + w - 150, py + h - 30, 130, "Fermer", b -> field_22787.method_1507(parent));
		} else {
			button(px + 20, py + h - 30, 140, "Ajouter au brouillon", b -> save());
			button(px + 165, py + h - 30, 130, "Dupl. dialogue", b -> duplicateDialogue());
			// Archiving is offered only for drafts marked existing.
			if (dialogue.existing)
				button(px + 300, py + h - 30, 100, "Archiver", b -> archive());
			button(px + w - 125, py + h - 30, 105, "Annuler", b -> requestClose());
		}
	}

	private class_342 field(int x, int y, int w, String value) {
		class_342 f = new class_342(field_22793, x, y, w, 19, class_2561.method_43473());
		f.method_1880(1000);
		// A null value shows as an empty field.
		f.method_1852(value == null ? "" : value);
		method_37063(f);
		return f;
	}

	private class_4185 button(int x, int y, int w, String text, Consumer<class_4185> action) {
		class_4185 b = class_4185.method_46430(class_2561.method_43470(text), v -> action.accept(v))
				.method_46434(x, y, w, 20).method_46431();
		method_37063(b);
		return b;
	}

	private void sync() {
		dialogue.name = name.method_1882().trim();
		dialogue.nameEn = nameEn.method_1882().trim();
		dialogue.description = description.method_1882().trim();
		dialogue.descriptionEn = descriptionEn.method_1882().trim();
		dialogue.entryNodeId = entry.method_1882().trim();
	}

	private List<String> targetIds() {
		// Nodes without an id are skipped; the result is passed to the node screen as possible
		// targets.
		return dialogue.data.nodes.stream().map(node -> node.id).filter(Objects::nonNull).toList();
	}

	private void add(String type) {
		sync();
		DialogueData.DialogueNode node = new DialogueData.DialogueNode();
		// Id is "node_" plus the first 8 hex digits of a random UUID with dashes removed; no check
		// against existing ids.
		node.id = "node_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
		node.nodeType = type;
		node.characterName = "dialogue".equals(type) ? "PNJ" : type.toUpperCase(Locale.ROOT);
		node.characterNameEn = "dialogue".equals(type) ? "NPC" : type.toUpperCase(Locale.ROOT);
		node.dialogueLines = new ArrayList<>(List.of(""));
		node.dialogueLinesEn = new ArrayList<>(List.of(""));
		// Staggers nodes 150 apart: with 2 nodes already present the new one gets x = 350.
		node.x = 50 + dialogue.data.nodes.size() * 150;
		node.y = 80;
		dialogue.data.nodes.add(node);
		// The first node added to a dialogue without an entry becomes the entry.
		if (dialogue.entryNodeId.isBlank())
			dialogue.entryNodeId = node.id;
		selected = dialogue.data.nodes.size() - 1;
		// Scrolls so the new last row is visible: with 7 nodes, scroll = 2 shows rows 2 to 6.
		scroll = Math.max(0, dialogue.data.nodes.size() - PAGE_SIZE);
		// Captured so the callback writes to this slot even if selected changes meanwhile.
		int index = selected;
		field_22787.method_1507(
				new StructureDialogueNodeScreen(this, node, targetIds(), updated -> {
					if (index < dialogue.data.nodes.size())
						dialogue.data.nodes.set(index, updated);
					method_25426();
				}));
	}

	private void edit() {
		if (selected < 0 || selected >= dialogue.data.nodes.size())
			return;
		sync();
		int index = selected;
		// Round-tripping through JSON hands the node screen a separate object, so leaving it
		// without a callback leaves the stored node as it was.
		var copy = DialogueData.DialogueNode.fromJson(nodeJson(dialogue.data.nodes.get(index)));
		field_22787.method_1507(new StructureDialogueNodeScreen(this, copy, targetIds(), updated -> {
			dialogue.data.nodes.set(index, updated);
			method_25426();
		}));
	}

	private void duplicate() {
		if (selected < 0 || selected >= dialogue.data.nodes.size())
			return;
		sync();
		var copy = DialogueData.DialogueNode.fromJson(nodeJson(dialogue.data.nodes.get(selected)));
		// Only the copy gets a new id; its outgoing links still point at the same targets as the
		// original.
		copy.id = "node_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
		copy.x += 35;
		copy.y += 35;
		dialogue.data.nodes.add(copy);
		selected = dialogue.data.nodes.size() - 1;
		scroll = Math.max(0, dialogue.data.nodes.size() - PAGE_SIZE);
		method_25426();
	}

	private void remove() {
		if (selected < 0 || selected >= dialogue.data.nodes.size())
			return;
		sync();
		String id = dialogue.data.nodes.get(selected).id;
		// The entry node is never removed here; the user must pick another entry first.
		if (id.equals(dialogue.entryNodeId)) {
			error = "Le nœud d'entrée ne peut pas être supprimé";
			return;
		}
		// Every node is scanned, the selected one included, so a node linking to itself also
		// blocks its removal.
		for (DialogueData.DialogueNode node : dialogue.data.nodes) {
			boolean used = id.equals(node.defaultNextNodeId)
					|| node.choices.stream().anyMatch(c -> id.equals(c.nextNodeId))
					|| node.conditionBranches.stream().anyMatch(b -> id.equals(b.nextNodeId));
			if (used) {
				error = "Ce nœud est encore référencé par " + node.id;
				return;
			}
		}
		dialogue.data.nodes.remove(selected);
		// Selection is cleared because later indices shift down by one.
		selected = -1;
		method_25426();
	}

	private void save() {
		sync();
		if (dialogue.name.isBlank()) {
			error = "Le nom du dialogue est obligatoire";
			return;
		}
		// An empty node list passes whatever the entry id holds.
		if (!dialogue.data.nodes.isEmpty() && dialogue.data.findNode(dialogue.entryNodeId) == null) {
			error = "Le nœud d'entrée n'existe pas";
			return;
		}
		// Marks the data with runtime version 2 and the draft id before staging.
		dialogue.data.runtimeVersion = 2;
		dialogue.data.dialogueId = dialogue.id;
		StructureEditMode.stageDialogue(dialogue);
		onStaged.accept(dialogue.id);
		field_22787.method_1507(parent);
	}

	private void duplicateDialogue() {
		sync();
		StructureDialogueDraft copy = dialogue.copy();
		// Fresh temporary id, existing false and revision 1 make the copy stage as a new dialogue;
		// the new screen returns to this screen's parent, not here.
		copy.id = "tmp:dialogue:" + UUID.randomUUID();
		copy.name = dialogue.name + " (copie)";
		// Falls back to the FR name when EN is null or blank: "Gate" with blank EN gives "Gate
		// (copy)".
		copy.nameEn = (dialogue.nameEn == null || dialogue.nameEn.isBlank() ? dialogue.name : dialogue.nameEn)
				+ " (copy)";
		copy.existing = false;
		copy.revision = 1;
		field_22787.method_1507(new StructureDialogueEditorScreen(parent, copy, onStaged));
	}

	private void archive() {
		// Archiving is refused while any usage is listed; a blank result from archiveDialogue
		// counts as success.
		List<String> uses = StructureEditMode.dialogueUsages(dialogue.id);
		if (!uses.isEmpty()) {
			error = "Utilisé par : " + String.join(", ", uses);
			return;
		}
		String result = StructureEditMode.archiveDialogue(dialogue.id);
		if (result.isBlank())
			field_22787.method_1507(parent);
		else
			error = result;
	}

	private void requestClose() {
		sync();
		// In read-only mode closing never prompts; otherwise the confirm screen receives save as
		// the action to run.
		if (signature().equals(initial) || StructureEditMode.isReadOnly())
			field_22787.method_1507(parent);
		else
			field_22787
					.method_1507(new StructureUnsavedConfirmScreen(this, parent, this::save));
	}

	@Override
	public void method_25419() {
		// Routes the inherited close hook through requestClose so the unsaved-changes check
		// applies.
		requestClose();
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private String signature() {
		return GSON.toJson(dialogue.toJson());
	}

	private static JsonObject nodeJson(DialogueData.DialogueNode node) {
		// Wraps the node in a temporary DialogueData to reuse its serializer, then takes the
		// single element of its nodes array.
		DialogueData data = new DialogueData();
		data.nodes.add(node);
		return data.toJsonObject().getAsJsonArray("nodes").get(0).getAsJsonObject();
	}

	@Override
	public boolean method_25402(double mx, double my, int button) {
		// The list area spans px + 20 to px + w - 20 horizontally and py + 142 to py + h - 42
		// vertically.
		int listX = px + 20;
		int listY = py + 142;
		int listW = w - 40;
		if (mx >= listX && mx <= listX + listW && my >= listY && my <= py + h - 42) {
			// Each 27-pixel row plus its 5-pixel gap counts as 32: a click 70 pixels down with
			// scroll 3 gives index 3 + 2 = 5.
			int index = scroll + (int) ((my - listY) / 32);
			// Rejects clicks below the last node or past the visible page.
			if (index >= scroll && index < dialogue.data.nodes.size() && index < scroll + PAGE_SIZE) {
				selected = index;
				return true;
			}
		}
		return super.method_25402(mx, my, button);
	}

	@Override
	public boolean method_25401(double mx, double my, double horizontal, double vertical) {
		// Negative vertical movement scrolls down one row, anything else up one, then clamps to
		// the valid range.
		scroll = Math.max(0,
				Math.min(Math.max(0, dialogue.data.nodes.size() - PAGE_SIZE), scroll + (vertical < 0 ? 1 : -1)));
		return true;
	}

	@Override
	public void method_25394(class_332 graphics, int mx, int my, float partialTick) {
		// Draws the inherited background directly, since this class's own override of it is empty.
		super.method_25420(graphics, mx, my, partialTick);
		LeagueUI.panel(graphics, px, py, w, h, 1f);
		graphics.method_25303(field_22793,
				"§d§lDIALOGUE STRUCTURE §8· §bV" + dialogue.data.runtimeVersion, px + 20, py + 16,
				0xffffffff);
		graphics.method_51433(field_22793, "§7Nom FR", px + 20, py + 47, 0xffffffff, false);
		graphics.method_51433(field_22793, "§7Nom EN", px + 20, py + 71, 0xffffffff, false);
		graphics.method_51433(field_22793, "§7Description FR / EN", px + 20, py + 95, 0xffffffff, false);
		graphics.method_51433(field_22793, "§7Entrée", px + 20, py + 119, 0xffffffff, false);
		int yy = py + 142;
		for (int row = 0; row < PAGE_SIZE && scroll + row < dialogue.data.nodes.size(); row++) {
			int i = scroll + row;
			var node = dialogue.data.nodes.get(i);
			LeagueUI.listRow(graphics, px + 20, yy, w - 40, 27, i == selected, 1f);
			// Counts condition branches plus choices with a non-empty conditionJson: 2 branches
			// and 1 such choice shows ◆3.
			int conditions = node.conditionBranches.size()
					+ (int) node.choices.stream().filter(c -> c.conditionJson != null
							&& !c.conditionJson.entrySet().isEmpty()).count();
			int actions = node.actions.size();
			graphics.method_51433(field_22793, "§f" + node.id + " §8· §d"
					+ node.nodeType.toUpperCase(Locale.ROOT) + (conditions > 0 ? " §b◆" + conditions : "")
					+ (actions > 0 ? " §d⚙" + actions : ""), px + 28, yy + 5, 0xffffffff, false);
			String line = node.dialogueLines.isEmpty() ? "" : node.dialogueLines.get(0);
			// Shows only the first FR line, cut to 55 characters plus an ellipsis.
			graphics.method_51433(field_22793,
					"§7" + (line.length() > 55 ? line.substring(0, 55) + "…" : line), px + 235, yy + 5, 0xffffffff, false);
			yy += 32;
		}
		// Counter appears only past one page: 12 nodes with scroll 7 reads "8-12/12".
		if (dialogue.data.nodes.size() > PAGE_SIZE)
			graphics.method_51433(field_22793, "§8Molette · " + (scroll + 1) + "-"
					+ Math.min(dialogue.data.nodes.size(), scroll + PAGE_SIZE) + "/"
					+ dialogue.data.nodes.size(), px + 470, py + 302, 0xffffffff, false);
		if (!error.isBlank())
			graphics.method_51433(field_22793, "§c" + error, px + 310, py + h - 25, 0xffffffff, false);
		// Inherited rendering runs last, after the panel, rows and error text.
		super.method_25394(graphics, mx, my, partialTick);
	}

	@Override
	public void method_25420(class_332 graphics, int mx, int my, float partialTick) {}
}
