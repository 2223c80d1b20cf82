/*
 * Each view or contents object gets a Selector holding a value snapshot (Choice) of what the
 * journal shows. That snapshot plus the canvas height keys an LRU cache of built text meshes,
 * bounded by an estimated byte budget. Each frame, the cached mesh supplies the text, while
 * rectangles are re-emitted straight into the solid buffer through a reusable sink that ignores
 * text. A company logo is drawn between them when the view is a master and a baked logo exists.
 * Every render entry asserts the render thread, which the shared matrices and the solids field
 * rely on.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.screen.NativeScreenChipView;
import com.evmevel.programmer.JournalOverlay;
import com.evmevel.programmer.JournalText;
import com.evmevel.render.ScreenSurface;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Draws journal overlays on screens, caching text meshes per content and canvas height. */
public final class NativeScreenJournalRenderer {
	/**
	 * usedU and usedV are the fractions of the sprite the logo covers; aspect is their ratio,
	 * width over height.
	 */
	private record Logo(TextureAtlasSprite sprite, float usedU, float usedV, double aspect) {
	}

	/**
	 * Byte budget for the text mesh cache; the selectors map gets an eighth of it, 512 KiB.
	 */
	private static final long BUDGET = 4L * 1024L * 1024L;

	/**
	 * Value snapshot of every input that shapes the text, so equal snapshots share cached meshes.
	 */
	private record Choice(boolean occupied, boolean master, int company, String name, String title,
			String source, List<String> lines, int page, int pages, boolean enchanting) {
		JournalOverlay.Contents contents() {
			return new JournalOverlay.Contents(occupied, master, company, name, title, source, lines, page,
					pages);
		}

		/**
		 * Estimate: 512, plus 2 bytes per character of name, title and source, plus 48 and 2 per
		 * character for each line. For 10, 20 and 0 characters with two 40-character lines: 512 +
		 * 60 + 2 × 128 = 828.
		 */
		int bytes() {
			long bytes = 512 + 2L * (name.length() + title.length() + source.length());
			for (String line : lines) {
				bytes += 48 + line.length() * 2L;
			}
			return (int) Math.min(Integer.MAX_VALUE, bytes);
		}
	}

	/**
	 * Equal by value, so the same text at the same canvas height hits the same cache entry.
	 */
	private record Key(Choice choice, int height) {
	}

	private static final class Selector {
		final Choice choice;
		final JournalOverlay.Contents contents;
		final int bytes;
		/**
		 * Last key handed out, reused while the height stays the same; prepared swaps in the
		 * cached key object on a hit so later lookups match by reference first.
		 */
		Key last;

		Selector(NativeScreenChipView view) {
			var journal = view.journal;
			// Name order: the view's display name, then the data chip's hover name cut to 256
			// characters when the reader is occupied, else empty.
			String name = view.displayName != null ? view.displayName : view.reader.occupied()
					? JournalText.bounded(NativeCredentialItems.dataChip(view.reader.company())
							.getHoverName().getString(), 256) : "";
			// Without a journal, title, source and lines are empty, and page and page count are 0.
			choice = new Choice(view.reader.occupied(), view.master, view.reader.company(), name,
					journal == null ? "" : journal.title, journal == null ? "" : journal.source,
					journal == null ? List.of() : journal.pages.get(view.page).lines,
					journal == null ? 0 : view.page,
					journal == null ? 0 : journal.pages.size(), view.enchanting());
			contents = choice.contents();
			bytes = choice.bytes();
		}

		/**
		 * Takes the caller's contents as they are; only enchanting is added to the snapshot.
		 */
		Selector(JournalOverlay.Contents contents, boolean enchanting) {
			this.contents = contents;
			choice = new Choice(contents.occupied, contents.master, contents.company,
					contents.displayName, contents.title, contents.source, contents.lines, contents.page,
					contents.pages, enchanting);
			bytes = choice.bytes();
		}

		Key key(int height) {
			if (last == null || last.height != height) {
				last = new Key(choice, height);
			}
			return last;
		}
	}

	private record Prepared(Key key, NativeOverlayCanvas.Mesh text, long bytes) {
	}

	private final NativeOverlayCanvas canvas;
	/**
	 * Indexed by company 1 to 6; slot 0 stays null.
	 */
	private final Logo[] logos = new Logo[7];
	private final NativeOverlayCanvas.Selectors<Object, Selector> selectors =
			new NativeOverlayCanvas.Selectors<>(BUDGET / 8, selector -> selector.bytes);
	/**
	 * Access-ordered, so iteration starts at the least recently used entry, which eviction removes
	 * first.
	 */
	private LinkedHashMap<Key, Prepared> cache = new LinkedHashMap<>(32, .75F, true);
	private long bytes;
	/**
	 * Counts cache misses, that is mesh builds; clear does not reset it.
	 */
	private long builds;
	/**
	 * Scratch matrices reused per call: ui maps canvas pixels to the panel, and matrix is the full
	 * transform used by rectangles, the logo and the text.
	 */
	private final Matrix4f ui = new Matrix4f();
	private final Matrix4f matrix = new Matrix4f();
	/**
	 * Set only while draw emits rectangles, and nulled afterwards even on failure.
	 */
	private VertexConsumer solids;
	/**
	 * Draws only rectangles; the text callbacks are empty because text comes from the cached mesh.
	 */
	private final JournalOverlay.Sink rectangles = new JournalOverlay.Sink() {
		@Override
		public void rectangle(int l, int t, int r, int b, double z, int color) {
			NativeOverlayCanvas.rectangle(solids, matrix, l, t, r, b, z, color);
		}

		@Override
		public void fitted(String value, int x, int y, int width, int color) {
		}

		@Override
		public void text(String value, int x, int y, int color) {
		}

		@Override
		public void centered(String value, int center, int y, int color) {
		}

		@Override
		public boolean companyLogo(int company, int height) {
			return logos[company] != null;
		}
	};

	/**
	 * For each company, looks up the catalog entry with id corp_<company name>_logo and its baked
	 * surface. A logo is stored only when that entry's index is above 0 and the bake has a surface
	 * for it; otherwise the slot stays null and the logo is neither reported nor drawn.
	 */
	public NativeScreenJournalRenderer(Font font, NativeFlatWallModel.Bake bake) {
		canvas = new NativeOverlayCanvas(font);
		Objects.requireNonNull(bake);
		for (int company = 1; company < 7; company++) {
			String id = "corp_" + CredentialCatalog.companyName(company) + "_logo";
			int choice = -1;
			for (int i = 0; i < ModernFinishCatalog.ENTRIES.size(); i++) {
				if (ModernFinishCatalog.ENTRIES.get(i).id().equals(id)) {
					choice = i;
					break;
				}
			}
			var material = choice < 0 ? null
					: bake.surfaces.get(ModernFinishCatalog.storedChoice(choice));
			if (choice > 0 && material != null) {
				logos[company] = new Logo(material.sprite(), material.usedU(), material.usedV(),
						material.usedU() / material.usedV());
			}
		}
	}

	/**
	 * The canvas is 320 units wide, and height keeps the panel's proportions: slanted height (y
	 * and z distance) over x width, at least 136. A 16 by 16 panel gives 320; 32 wide by 8 high
	 * gives 80, raised to 136.
	 */
	public static int height(ScreenSurface.Quad content) {
		return Math.max(136, (int) Math.round(320 * Math.hypot(
				content.bottomRight.y - content.topRight.y,
				content.bottomRight.z - content.topRight.z) / (content.topRight.x - content.topLeft.x)));
	}

	public static void uiMatrix(ScreenSurface.Quad content, int height, Matrix4f target) {
		if (height < 136) {
			throw new IllegalArgumentException("Journal canvas height");
		}
		NativeOverlayCanvas.uiMatrix(content, 320, height, target);
	}

	/** Same source-panel scale, continuous across either direction of one rectangular merge. */
	public static int joinedHeight(ScreenSurface.Quad content, int columns, int rows) {
		// With a 14 by 14 panel and 2 columns by 1 row, span is 30 and 320 × 14 / 30 rounds to
		// 149.
		if (columns < 1 || rows < 1 || columns > 1024 || rows > 1024) {
			throw new IllegalArgumentException("Journal rectangle dimensions");
		}
		double span = content.topRight.x - content.topLeft.x + 16 * (columns - 1);
		double topY = content.topRight.y + 16 * (rows - 1);
		return Math.max(136, (int) Math.round(320 * Math.hypot(
				content.bottomRight.y - topY, content.bottomRight.z - content.topRight.z) / span));
	}

	/** Owner-right/plane-origin mapping using independent horizontal and vertical panel scales. */
	public static void joinedUiMatrix(ScreenSurface.Quad content, int columns, int rows, int height,
			Matrix4f target) {
		if (height < 136) {
			throw new IllegalArgumentException("Journal canvas height");
		}
		double span = content.topRight.x - content.topLeft.x + 16 * (columns - 1);
		double topY = content.topRight.y + 16 * (rows - 1);
		// Canvas x runs right to left from the merged top-right corner, so x = 320 lands on
		// topLeft.x; canvas y runs from topY down to the bottom edge over height units. The origin
		// is lifted 0.02 along the normal's y and z so the overlay sits just off the surface.
		target.zero()
				.m00((float) (-span / 320)).m11((float) ((content.bottomRight.y - topY) / height))
				.m22(content.nz)
				.m30((float) (content.topRight.x + 16 * (columns - 1)))
				.m31((float) (topY + content.ny * .02F))
				.m32((float) (content.topRight.z + content.nz * .02F))
				.m33(1);
	}

	/**
	 * On a miss, builds the text mesh with a sink that emits only text; rectangles are left to
	 * draw.
	 */
	private Prepared prepared(Selector selector, int height) {
		Key key = selector.key(height);
		Prepared found = cache.get(key);
		if (found != null) {
			selector.last = found.key;
			return found;
		}
		var mesh = canvas.build(target -> JournalOverlay.emit(selector.contents, height,
				new JournalOverlay.Sink() {
					@Override
					public void rectangle(int l, int t, int r, int b, double z, int color) {
					}

					@Override
					public void fitted(String value, int x, int y, int width, int color) {
						// Enchanting text applies only to fitted lines from y 23 up to height -
						// 20, so top and bottom rows stay plain; at height 136 that is rows 23 to
						// 115.
						if (selector.choice.enchanting && y >= 23 && y < height - 20) {
							target.enchantingFitted(value, x, y, width, color);
						} else {
							target.fitted(value, x, y, width, color);
						}
					}

					@Override
					public void text(String value, int x, int y, int color) {
						target.plain(value, x, y, color);
					}

					@Override
					public void centered(String value, int center, int y, int color) {
						target.centered(value, center, y, color);
					}

					@Override
					public boolean companyLogo(int company, int height) {
						return logos[company] != null;
					}
				}));
		// Cost counts the mesh, the selector's snapshot and 32 bytes of entry overhead.
		found = new Prepared(key, mesh, mesh.bytes() + selector.bytes + 32L);
		builds++;
		// A mesh over the whole budget is returned without caching and rebuilt on each call.
		if (found.bytes <= BUDGET) {
			cache.put(key, found);
			bytes += found.bytes;
			// Evicts from the least recently used end; the new entry is the most recent and at
			// most BUDGET, so the loop stops before reaching it.
			while (bytes > BUDGET) {
				var iterator = cache.values().iterator();
				bytes -= iterator.next().bytes;
				iterator.remove();
			}
		}
		return found;
	}

	public void render(NativeScreenChipView view, ScreenSurface.Quad content, Matrix4fc pixelToOwner,
			PoseStack ownerPoses, MultiBufferSource buffers, int light) {
		render(view, content, pixelToOwner, ownerPoses, buffers, light, 0, 0);
	}

	public void render(NativeScreenChipView view, ScreenSurface.Quad content, Matrix4fc pixelToOwner,
			PoseStack ownerPoses, MultiBufferSource buffers, int light, int columns, int rows) {
		RenderSystem.assertOnRenderThread();
		Objects.requireNonNull(view);
		// A selector is made only when none is held for this view object.
		var selector = selectors.get(view);
		if (selector == null) {
			selector = new Selector(view);
			selectors.put(view, selector);
		}
		// columns 0 selects the single-panel height and matrix; positive columns use the merged
		// forms, which also check the column and row range.
		int height = columns > 0 ? joinedHeight(content, columns, rows) : height(content);
		var prepared = prepared(selector, height);
		if (columns > 0) {
			joinedUiMatrix(content, columns, rows, height, ui);
		} else {
			uiMatrix(content, height, ui);
		}
		// Full mapping: current pose, then owner space, then canvas pixels.
		matrix.set(ownerPoses.last().pose()).mul(pixelToOwner).mul(ui);
		draw(selector, prepared, height, buffers, light);
	}

	public void render(JournalOverlay.Contents contents, int height, Matrix4fc pixelToOwner,
			PoseStack ownerPoses, MultiBufferSource buffers, int light) {
		render(contents, height, pixelToOwner, ownerPoses, buffers, light, false);
	}

	public void render(JournalOverlay.Contents contents, int height, Matrix4fc pixelToOwner,
			PoseStack ownerPoses, MultiBufferSource buffers, int light, boolean enchanting) {
		RenderSystem.assertOnRenderThread();
		Objects.requireNonNull(contents);
		if (height < 136) {
			throw new IllegalArgumentException("Journal canvas height");
		}
		var selector = selectors.get(contents);
		// A stored selector built for the other enchanting setting is replaced, because the flag
		// changes the cached text.
		if (selector == null || selector.choice.enchanting != enchanting) {
			selector = new Selector(contents, enchanting);
			selectors.put(contents, selector);
		}
		var prepared = prepared(selector, height);
		// There is no canvas-to-panel step here; the given height and pixelToOwner are used as
		// they are.
		matrix.set(ownerPoses.last().pose()).mul(pixelToOwner);
		draw(selector, prepared, height, buffers, light);
	}

	/**
	 * Order per frame: rectangles into the solid buffer, then the logo, then the cached text mesh.
	 */
	private void draw(Selector selector, Prepared prepared, int height, MultiBufferSource buffers, int light) {
		solids = NativeOverlayCanvas.solid(buffers);
		try {
			JournalOverlay.emit(selector.contents, height, rectangles);
		} finally {
			solids = null;
		}
		if (selector.choice.master && logos[selector.choice.company] != null) {
			logo(logos[selector.choice.company], height, buffers, light);
		}
		NativeOverlayCanvas.draw(prepared.text, matrix, buffers, light);
	}

	/**
	 * Width over height of the company's logo, or 0 when it has none.
	 */
	public double logoAspect(int company) {
		return logos[company] == null ? 0 : logos[company].aspect;
	}

	private void logo(Logo logo, int height, MultiBufferSource buffers, int light) {
		// Fits the logo inside the canvas with an 8-unit margin on each side and centres it. At
		// height 136 and aspect 2: w = min(304, 240) = 240, h = 120, x = 40, y = 8.
		double w = Math.min(304, (height - 16) * logo.aspect);
		double h = w / logo.aspect;
		double x = (320 - w) / 2;
		double y = (height - h) / 2;
		VertexConsumer target = buffers.getBuffer(NativePanelPlaybackRenderer.frameRenderType());
		float u0 = logo.sprite.getU0();
		float v0 = logo.sprite.getV0();
		// UVs cover only the used part of the sprite.
		float u1 = u0 + (logo.sprite.getU1() - u0) * logo.usedU;
		float v1 = v0 + (logo.sprite.getV1() - v0) * logo.usedV;
		// Vertices go bottom-left, bottom-right, top-right, top-left.
		point(target, (float) x, (float) (y + h), u0, v1, light);
		point(target, (float) (x + w), (float) (y + h), u1, v1, light);
		point(target, (float) (x + w), (float) y, u1, v0, light);
		point(target, (float) x, (float) y, u0, v0, light);
	}

	private void point(VertexConsumer target, float x, float y, float u, float v, int light) {
		// White, at depth 0.02, facing +z.
		NativeOverlayCanvas.vertex(target, matrix, x, y, .02F, -1, u, v, light, true);
		target.setNormal(0, 0, 1);
	}

	public long builds() {
		return builds;
	}

	/**
	 * Includes the selectors' own estimate as well as the mesh cache.
	 */
	public long retainedBytes() {
		return bytes + selectors.bytes();
	}

	public void clear() {
		selectors.clear();
		// Replacing the map drops every cached mesh, and the byte count restarts at 0 to match.
		cache = new LinkedHashMap<>(32, .75F, true);
		bytes = 0;
	}
}
