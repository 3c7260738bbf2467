/*
 * Runs one tile-based level on a MIDP game canvas. initGame reads the shared blocks of game.dat
 * once; startLevel reads a level block into the cell grid, the object list and the trigger table,
 * and updateLogic advances the world each tick while phase is 3. Objects talk through a queue of
 * timed events: queueEvent keeps it sorted by due time, processEvents delivers what is due, and
 * postEvent either hands a message to one object or handles removals, kills and trigger rows.
 * Positions are fixed point, with 65536 per 16-pixel cell. Shots use 16 slots, sprites a static
 * pool of 48 render contexts, and the static activeGame lets static helpers reach the instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class FishingScene extends GameEngine {

	/**
	 * Set by the constructor; static helpers such as advanceHuntState read input through it.
	 */
	public static FishingScene activeGame;

	public static final String DATA_FILE = "/game.dat";

	// blocks of the data file
	public static final int BLOCK_FRAMES = 0, BLOCK_ANIMATIONS = 1, BLOCK_STATES = 2, BLOCK_TEMPLATES = 3, BLOCK_TYPES = 4, BLOCK_SPRITES = 5, BLOCK_STRINGS = 6, BLOCK_TUNING = 7, BLOCK_LEVELS = 8;

	// strings
	public static final int TEXT_SOUND_ON = 1, TEXT_SOUND_OFF = 2, TEXT_EXIT = 3, TEXT_OK = 4, TEXT_HP = 5;

	/**
	 * First of 15 button frames, three styles per button.
	 */
	public static final int FRAME_BUTTONS = 400;

	public static SpriteLayer[] spriteDefs;

	public static int hitMode;

	/**
	 * Eight cells in fixed point.
	 */
	public static int shootRange = 8 * 65536;

	public EntityData[] templates;

	public EntityData[] types;

	public String[] strings;

	public int[] tuning;

	public int tileWidth = 65536, tileHeight = 65536;

	public int level;

	public int mapWidth, mapHeight;

	/**
	 * Frame index per cell, row-major; drawScene skips negative entries.
	 */
	public short[] mapFrames;

	public boolean[] mapSolid;

	/**
	 * Image indices retained for the current level, kept so they can be released after the next
	 * level retains its own.
	 */
	public byte[] levelImages;

	public int[][] triggers;

	public Vector objects = new Vector();

	/**
	 * Objects that carried points in the level data.
	 */
	public Vector coverObjects = new Vector();

	public MapObject player;

	public MapObject ritualFocus;

	public int phase;

	public int blockCount;

	public boolean showHints = true;

	/**
	 * Index 0 counts pick-ups and index 3 fired shots.
	 */
	public int[] stats = new int[10];

	/**
	 * Milliseconds since the level started, advanced only while phase is 3; event due times are
	 * measured against it.
	 */
	public int clock;

	/**
	 * Entries are int[5] {due, target, message, value, extra}, kept sorted by due time.
	 */
	public Vector events = new Vector();

	/**
	 * Level objects take their file index as id, so spawned objects continue from the object count
	 * and never reuse those ids.
	 */
	public int nextId;

	public int idleTimer;

	/**
	 * At most 16 shots can be in flight; fireShot returns null when every slot is taken.
	 */
	public MapObject[] slots = new MapObject[16];

	/**
	 * Camera in screen pixels; origin is the clamped top-left of the view.
	 */
	public int cameraX, cameraY, originX, originY;

	/**
	 * Bit n is set by logEvent(n); bit 5 (value 32) makes the next updateCamera snap.
	 */
	public int loggedEvents;

	public int[] hitPoint = new int[3], hitNormal = new int[3];

	public Vector messageLines;

	/**
	 * Drawing channels in the order they are painted: 2, 0, 1, 3, 4.
	 */
	public static final byte[] passes = {2, 0, 1, 3, 4};

	public static RenderContext[] sprites = new RenderContext[48];

	public FishingScene(MIDlet midlet) {
		super(midlet);
		activeGame = this;
	}

	public final void initGame() throws IOException {
		// Each loadDataBlock call reads one block of game.dat by its BLOCK_ index.
		super.initGame();
		initSound(false, 0, 0);
		loadData(loadDataBlock(DATA_FILE, BLOCK_FRAMES));
		readAnimations(loadDataBlock(DATA_FILE, BLOCK_ANIMATIONS));
		EntityData.loadTable(loadDataBlock(DATA_FILE, BLOCK_STATES));
		templates = readRecords(loadDataBlock(DATA_FILE, BLOCK_TEMPLATES));
		types = readRecords(loadDataBlock(DATA_FILE, BLOCK_TYPES));
		DataInputStream in = loadDataBlock(DATA_FILE, BLOCK_SPRITES);
		// A short count, then each definition parses its own bytes, so their layout must match the
		// sprite block exactly.
		spriteDefs = new SpriteLayer[in.readShort()];
		for (int i = 0; i < spriteDefs.length; i++) {
			spriteDefs[i] = new SpriteLayer();
			spriteDefs[i].load(in);
		}
		strings = readStringArray(loadDataBlock(DATA_FILE, BLOCK_STRINGS));
		tuning = readIntArray(loadDataBlock(DATA_FILE, BLOCK_TUNING));
		// The render contexts are created once and reused; startLevel only resets them.
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new RenderContext();
		}
		menuHeight = getFontHeight(0) + 2;
		setSoftKeyIds(TEXT_SOUND_OFF, TEXT_EXIT);
	}

	public final EntityData[] readRecords(DataInputStream in) throws IOException {
		// Records carry no length, so each readRecord must consume exactly its own bytes for the
		// next one to start in the right place.
		EntityData[] records = new EntityData[in.readShort()];
		for (int i = 0; i < records.length; i++) {
			records[i] = new EntityData();
			records[i].readRecord(in);
		}
		return records;
	}

	public final void selectItem(int item, int[] args) throws IOException {
		// Only item 23 acts, starting the level whose index is args[0].
		if (23 == item) {
			startLevel(args[0]);
		}
	}

	public final void startLevel(int index) throws IOException {
		// Phase drops to 0 so updateLogic skips the world while it is half loaded; it returns to 3
		// at the end.
		phase = 0;
		level = index;
		// Level blocks follow the shared blocks, so level n is block 8 + n.
		DataInputStream in = loadDataBlock(DATA_FILE, BLOCK_LEVELS + index);
		mapWidth = in.readShort();
		mapHeight = in.readShort();
		mapFrames = new short[mapWidth * mapHeight];
		mapSolid = new boolean[mapFrames.length];
		for (int i = 0; i < mapFrames.length; i++) {
			mapFrames[i] = in.readShort();
			mapSolid[i] = in.readBoolean();
		}
		// The new list is retained before the old one is released; on the first level oldImages is
		// null and the release loop does nothing.
		byte[] oldImages = levelImages;
		levelImages = readByteArray(in);
		for (int i = 0; i < levelImages.length; i++) {
			retainImage(levelImages[i]);
		}
		for (int i = 0; null != oldImages && i < oldImages.length; i++) {
			releaseImage(oldImages[i]);
		}
		loadImages(true, 0, 100);
		clock = 0;
		events.removeAllElements();
		objects.removeAllElements();
		coverObjects.removeAllElements();
		for (int i = 0; i < slots.length; i++) {
			slots[i] = null;
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].reset();
		}
		player = null;
		ritualFocus = null;
		idleTimer = 0;
		int count = in.readShort();
		// Spawned objects will take ids from count upward, after the level's index-based ids.
		nextId = count;
		for (int i = 0; i < count; i++) {
			MapObject object = new MapObject();
			EntityData data = types[in.readInt()];
			short x = in.readShort();
			short y = in.readShort();
			// Stored pixel positions become fixed point by shifting left 12: pixel 88 becomes
			// 360448.
			object.setPositionTo(mapToWorldX(x, y), mapToWorldY(x, y), 0);
			object.init(data, i);
			object.controlMode = in.readByte();
			// The bits match the writer: 1 path, 2 points (which also adds the object to the cover
			// list), 4 trigger box.
			int parts = in.readByte();
			if (0 != (parts & 1)) {
				object.readPath(in);
			}
			if (0 != (parts & 2)) {
				object.readPoints(in);
				coverObjects.addElement(object);
			}
			if (0 != (parts & 4)) {
				object.readTriggerBox(in);
			}
			// prevPos starts equal to pos, so the first tick measures movement from the loaded
			// position.
			copyVector(object.prevPos, object.pos);
			objects.addElement(object);
			// If several objects match, the last one read becomes the player.
			if (2 == object.controlMode && object.hasBehavior(3)) {
				player = object;
			}
		}
		// The trigger table is the last part of the level block.
		triggers = readIntMatrix(in);
		snapCamera();
		phase = 3;
	}

	// ======== EVENTS ========
	public final void queueEvent(int delay, int target, int message, int value, int extra) {
		// A negative delay counts as 0; a delay of 300 at clock 1000 gives a due time of 1300.
		int due = clock + Math.max(0, delay);
		int i = 0;
		// The scan passes every event due at or before the new one, so events with equal due times
		// run in the order they were queued: with dues 100, 200, 200 a new 200 goes to index 3.
		while (i < events.size() && ((int[]) events.elementAt(i))[0] <= due) {
			i++;
		}
		events.insertElementAt(new int[] {due, target, message, value, extra}, i);
	}

	public final void postEvent(int target, int message, int value, int extra) {
		// A non-negative target delivers straight to the object with that id; if no such object
		// exists the message is dropped.
		if (target >= 0) {
			MapObject object = findActor(target);
			if (null != object) {
				object.handleMessage(message, value, extra);
			}
			return;
		}
		switch (message) {
		// Message 0 removes the object whose id is value; removing the player reloads the same
		// level, and a failing reload is ignored.
		case 0: {
			MapObject object = findActor(value);
			objects.removeElement(object);
			if (null != object && object == player) {
				try {
					startLevel(level);
				} catch (IOException e) {
				}
			}
			return;
		}
		case 13: {
			MapObject object = findActor(value);
			if (null == object) {
				return;
			}
			// With extra 0 the object is killed; otherwise it is removed without kill() and the
			// player loses hit points equal to its maximum.
			if (0 == extra) {
				object.kill();
			} else {
				player.changeHp(-object.data.getMaxHp(), true);
				objects.removeElement(object);
			}
			return;
		}
		default:
			for (int i = 0; i < triggers.length; i++) {
				int[] trigger = triggers[i];
				// Every matching row fires, not only the first. In level 0, message 17 with
				// leverA's id queues both groups of the first row.
				if (trigger[0] == message && (-1 == trigger[1] || trigger[1] == value)) {
					// Groups are read five at a time while all five values exist; leftover values
					// at the end of a row are skipped.
					for (int j = 2; j + 4 < trigger.length; j += 5) {
						queueEvent(trigger[j], trigger[j + 1], trigger[j + 2], trigger[j + 3], trigger[j + 4]);
					}
				}
			}
			return;
		}
	}

	public final void processEvents() {
		while (!events.isEmpty()) {
			int[] event = (int[]) events.elementAt(0);
			// The queue is sorted, so the first future event ends delivery; events posted during
			// delivery with no delay are due now and run in this same call.
			if (event[0] > clock) {
				return;
			}
			events.removeElementAt(0);
			postEvent(event[1], event[2], event[3], event[4]);
		}
	}

	// ======== OBJECTS ========
	public final MapObject findActor(int id) {
		// Linear search by id; returns null once the object has left the list.
		for (int i = 0; i < objects.size(); i++) {
			MapObject object = (MapObject) objects.elementAt(i);
			if (id == object.id) {
				return object;
			}
		}
		return null;
	}

	public final EntityData getEntityData(int index) {
		return types[index];
	}

	public final EntityData getTemplate(int index) {
		return templates[index];
	}

	public final int getScaleFactor(int index) {
		return tuning[index];
	}

	public final int getTuning(int index) {
		return tuning[index];
	}

	public final MapObject spawnObject(int type, boolean keep, int unused, int[] position) {
		// Ids come from nextId, so they continue past the level's objects.
		MapObject object = new MapObject(types[type], nextId++);
		object.teleport(position);
		objects.addElement(object);
		// An object not kept is removed by a message 0 event at the end of its current state: a
		// 600 ms state at clock 1000 goes at 1600.
		if (!keep) {
			queueEvent(object.getStateDuration(object.currentState()), -1, 0, object.id, 0);
		}
		return object;
	}

	public final void releaseSlot(int slot, boolean keep, int unused, MapObject object) {
		// The slot is cleared only if it still holds this object, so a slot already reused by
		// another shot is left alone.
		if (slots[slot] == object) {
			slots[slot] = null;
		}
		if (!keep) {
			objects.removeElement(object);
		}
	}

	public final void removeObject(MapObject object) {
		// Clears behaviour 1 and any target references to the object, but leaves it in the object
		// list.
		coverObjects.removeElement(object);
		object.setBehavior(1, false);
		for (int i = 0; i < objects.size(); i++) {
			MapObject other = (MapObject) objects.elementAt(i);
			if (other.target == object) {
				other.target = null;
			}
		}
	}

	// a shot flies range at speed from position and hits the first object in its way
	public final MapObject fireShot(int type, int[] position, int angle, int range, int speed, int ownerId, int targetId, int unused, int damage, int kind, int unused2) {
		// Takes the first free slot; the shot is spawned with keep set, so no timed removal is
		// queued and its life ends through updateShots.
		for (int i = 0; i < slots.length; i++) {
			if (null == slots[i]) {
				MapObject shot = spawnObject(type, true, 0, position);
				shot.setAngle(angle);
				// Remaining range goes in aux, the owner's id in lastHitBy and the damage in
				// counter.
				shot.aux = range;
				shot.speed = speed;
				shot.lastHitBy = ownerId;
				shot.counter = damage;
				shot.gridSlot = (byte) i;
				slots[i] = shot;
				return shot;
			}
		}
		return null;
	}

	public final void updateShots(int dt) {
		for (int i = 0; i < slots.length; i++) {
			MapObject shot = slots[i];
			if (null == shot) {
				continue;
			}
			// Distance this tick is speed per second scaled by dt, capped by the remaining range.
			int distance = Math.min(shot.aux, shot.speed * dt / 1000);
			// Each sub-step stays under a quarter cell: speed 524288 with dt 50 gives 26214, so 2
			// steps, checked at 13107 and 26214.
			int steps = distance / 16384 + 1;
			Object hit = null;
			// The owner is passed as self to probeCircle, so a shot never hits the object that
			// fired it.
			MapObject owner = findActor(shot.lastHitBy);
			for (int s = 1; s <= steps && null == hit; s++) {
				computeOffset(shot.angle, distance * s / steps);
				int x = shot.prevPos[0] + offsetX;
				int y = shot.prevPos[1] + offsetY;
				// A solid cell yields the scene itself as the hit, which stops the shot but deals
				// no damage.
				hit = isSolidAt(x, y) ? this : probeCircle(x, y, shot.data.radius, false, true, owner, -1, -1);
				if (null == hit) {
					// The shot only advances to the last clear sample point.
					shot.setPositionTo(x, y, shot.pos[2]);
				}
			}
			// The full distance is charged against the range even when the shot stops early.
			shot.aux -= distance;
			copyVector(shot.prevPos, shot.pos);
			if (hit instanceof MapObject) {
				MapObject other = (MapObject) hit;
				// Objects with behaviour 20 are knocked back by the damage value instead of losing
				// hit points.
				if (other.hasBehavior(20)) {
					other.knockBack(shot.counter);
				} else {
					other.changeHp(-shot.counter, true);
				}
			}
			// A shot that hit anything, or has no range left, is handed to releaseGridSlot.
			if (null != hit || shot.aux <= 0) {
				shot.releaseGridSlot();
			}
		}
	}

	public final void notifyShot(MapObject shooter) {
		stats[3]++;
	}

	// ======== COLLISION ========
	public static final void setHitMode(int mode) {
		hitMode = mode;
	}

	public final boolean isSolidAt(int x, int y) {
		// Fixed point to cell by shifting right 16; coordinates are tested for negative values
		// first, because shifting a small negative value gives -1, not a cell index.
		int cx = x >> 16;
		int cy = y >> 16;
		// Anything outside the map counts as solid.
		if (x < 0 || y < 0 || cx >= mapWidth || cy >= mapHeight) {
			return true;
		}
		return mapSolid[cy * mapWidth + cx];
	}

	public final Object probeCircle(int x, int y, int radius, boolean map, boolean objectsToo, MapObject self, int passMask, int mask) {
		if (map) {
			// Checks every cell under the circle's bounding square; the -1 keeps a circle that
			// ends exactly on a cell edge out of the next cell.
			for (int cy = (y - radius) >> 16; cy <= (y + radius - 1) >> 16; cy++) {
				for (int cx = (x - radius) >> 16; cx <= (x + radius - 1) >> 16; cx++) {
					// Returns the scene itself for a map hit, the object for an object hit, and
					// null for none.
					if (isSolidAt(cx << 16, cy << 16)) {
						return this;
					}
				}
			}
		}
		for (int i = 0; objectsToo && i < objects.size(); i++) {
			MapObject other = (MapObject) objects.elementAt(i);
			// Objects with flag 2 are skipped; the object must also have both the passMask and the
			// mask flags.
			if (other != self && !other.hasFlag(2) && other.hasFlag(passMask) && other.hasFlag(mask) && other.overlapsCircle(x, y, radius)) {
				return other;
			}
		}
		return null;
	}

	public final Object findCollision(MapObject object, int mask, int unused) {
		for (int i = 0; i < objects.size(); i++) {
			MapObject other = (MapObject) objects.elementAt(i);
			// Returns the first overlapping object in list order, skipping the caller and objects
			// with flag 2.
			if (other != object && !other.hasFlag(2) && other.hasFlag(mask) && object.overlaps(other)) {
				return other;
			}
		}
		return null;
	}

	public final boolean isLineBlocked(int[] from, int[] to, int[] hit, int[] normal, int mask) {
		int length = approxLength(to[0] - from[0], to[1] - from[1]);
		// Samples lie at i/steps of the segment for i = 1 to steps-1, never on either end: a
		// length of 40000 gives 3 steps, checked at one and two thirds.
		int steps = length / 16384 + 1;
		for (int i = 1; i < steps; i++) {
			int x = interpolate(from[0], to[0], 0, steps, i);
			int y = interpolate(from[1], to[1], 0, steps, i);
			if (isSolidAt(x, y)) {
				if (null != hit) {
					hit[0] = x;
					hit[1] = y;
				}
				return true;
			}
		}
		for (int i = 0; i < objects.size(); i++) {
			MapObject other = (MapObject) objects.elementAt(i);
			// Objects whose position array is one of the segment's ends are skipped, so neither
			// end object blocks its own line.
			if (other.pos != from && other.pos != to && !other.hasFlag(2) && other.hasFlag(mask) && other.intersectsSegment(from, to, hit, normal)) {
				return true;
			}
		}
		return false;
	}

	public final boolean hasLineOfSight(MapObject object) {
		// Mask 2048 is the flag the generator calls COVERS, so only such objects, or walls, break
		// the line to the player.
		return !isLineBlocked(object.pos, player.pos, hitPoint, hitNormal, 2048);
	}

	// ======== PROJECTION ========
	public static final int screenX(int[] p) {
		// Fixed point to pixel by shifting right 12.
		return p[0] >> 12;
	}

	public static final int screenY(int[] p) {
		// Height p[2] is subtracted from y, so a raised object is drawn higher on screen.
		return (p[1] - p[2]) >> 12;
	}

	public static final int mapToWorldX(int x, int y) {
		return x << 12;
	}

	public static final int mapToWorldY(int x, int y) {
		return y << 12;
	}

	public final void beginOverlay(Canvas2 canvas) {
		// Must be paired with endOverlay, which undoes the same translation.
		canvas.translate(originX, originY);
	}

	public final void endOverlay(Canvas2 canvas) {
		canvas.translate(-originX, -originY);
	}

	public final void logEvent(byte code) {
		loggedEvents |= 1 << code;
	}

	// keeps the camera on the player after a teleport
	public final void snapCamera() {
		// Clears every logged event bit, including the one that asked for the snap.
		loggedEvents = 0;
		if (null != player) {
			cameraX = screenX(player.pos);
			cameraY = screenY(player.pos);
		}
	}

	public final void updateCamera() {
		if (0 != (loggedEvents & 32)) {
			snapCamera();
		}
		// The camera closes half the remaining gap to the player each tick.
		cameraX += (screenX(player.pos) - cameraX) / 2;
		cameraY += (screenY(player.pos) - cameraY) / 2;
		// The origin is clamped to the map's pixel size; a 448-px map on a 240-px screen with the
		// camera at 100 gives 100 - 120 = -20, clamped to 0.
		originX = Math.max(0, Math.min(mapWidth * 16 - screenWidth, cameraX - screenWidth / 2));
		originY = Math.max(0, Math.min(mapHeight * 16 - screenHeight, cameraY - screenHeight / 2));
	}

	// ======== SPRITES ========
	public static final int allocateSprite(int def, int[] position, Object owner) {
		// Takes the first context with no layer; returns its handle, or -1 when all 48 are busy.
		for (int i = 0; i < sprites.length; i++) {
			RenderContext ctx = sprites[i];
			if (null == ctx.layer) {
				ctx.reset();
				ctx.layer = spriteDefs[def];
				ctx.layer.start(ctx, position, owner);
				return i;
			}
		}
		return -1;
	}

	public static final RenderContext getSprite(int handle) {
		// A handle of -1 or a context whose sprite has finished gives null.
		if (handle < 0 || null == sprites[handle].layer) {
			return null;
		}
		return sprites[handle];
	}

	public final void updateSprites(int dt) {
		for (int i = 0; i < sprites.length; i++) {
			RenderContext ctx = sprites[i];
			// A layer that returns false from advance has finished, and resetting its context
			// frees the slot for allocateSprite.
			if (null != ctx.layer && !ctx.layer.advance(ctx, dt)) {
				ctx.reset();
			}
		}
	}

	public static final void drawFrameSprite(Canvas2 canvas, int x, int y, int button, int style) {
		// Button b in style s is frame 400 + 3b + s.
		drawSprite(canvas, FRAME_BUTTONS + button * 3 + style, x, y);
	}

	public static final boolean isBlinking() {
		// Alternates every 250 ms of time.
		return 0 == time / 250 % 2;
	}

	// ======== LOOP ========
	public final void updateLogic(int dt) {
		if (3 != phase) {
			return;
		}
		// Order matters: due events run before objects move, shots after, then pick-ups, sprites,
		// camera and drawing.
		clock += dt;
		idleTimer = Math.max(0, idleTimer - dt);
		updateSounds(0);
		processEvents();
		MapObject[] list = new MapObject[objects.size()];
		// Objects update from a snapshot, so objects added or removed during an update do not
		// disturb this tick's loop.
		objects.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			list[i].update(dt);
		}
		updateShots(dt);
		for (int i = 0; i < list.length; i++) {
			MapObject object = list[i];
			switch (object.data.typeId) {
			case 1:
			case 12:
			case 16:
			case 21:
				// Pick-up type ids; one without flag 8 that overlaps the player fires its effect
				// and is killed.
				if (!object.hasFlag(8) && player.overlaps(object)) {
					object.triggerEffect();
					object.kill();
				}
				break;
			default:
				break;
			}
		}
		updateSprites(dt);
		updateCamera();
		drawScene(currentLayer, list);
	}

	public final void drawScene(Canvas2 canvas, MapObject[] list) {
		canvas.setClipRect(0, 0, screenWidth, screenHeight);
		canvas.color = 0;
		canvas.fillRect(0, 0, screenWidth, screenHeight);
		canvas.translate(-originX, -originY);
		// The inclusive upper bounds cover a cell only partly on screen; the map size stops the
		// loop at the last cell.
		for (int cy = originY / 16; cy <= (originY + screenHeight) / 16 && cy < mapHeight; cy++) {
			for (int cx = originX / 16; cx <= (originX + screenWidth) / 16 && cx < mapWidth; cx++) {
				int frame = mapFrames[cy * mapWidth + cx];
				if (frame >= 0) {
					drawSprite(canvas, frame, cx * 16, cy * 16);
				}
			}
		}
		// nearer objects are drawn last
		for (int i = 1; i < list.length; i++) {
			// Stable insertion sort by y, so objects lower on screen are drawn last and overlap
			// those above them.
			MapObject object = list[i];
			int j = i;
			for (; j > 0 && list[j - 1].pos[1] > object.pos[1]; j--) {
				list[j] = list[j - 1];
			}
			list[j] = object;
		}
		for (int p = 0; p < passes.length; p++) {
			// In each pass all objects draw, then all live sprites on the same channel.
			for (int i = 0; i < list.length; i++) {
				list[i].draw(canvas, passes[p]);
			}
			for (int i = 0; i < sprites.length; i++) {
				if (null != sprites[i].layer) {
					sprites[i].layer.drawOnChannel(sprites[i], canvas, passes[p]);
				}
			}
		}
		// Undoes the scroll so the HUD and message box are drawn in screen coordinates.
		canvas.translate(originX, originY);
		// The HP string's %1 is replaced by the player's hit points.
		drawText(canvas, formatString(strings[TEXT_HP], new Object[] {new Integer(player.hp)}), 0, 2, 2, 0, 0xFFFFFF);
		if (null != messageLines) {
			// Box height is one font height per line plus 12, centred vertically.
			int height = messageLines.size() * getFontHeight(0) + 12;
			int top = (screenHeight - height) / 2;
			canvas.color = 0x203060;
			canvas.fillRect(6, top, screenWidth - 12, height);
			canvas.color = 0xFFFFFF;
			canvas.drawRect(6, top, screenWidth - 12, height);
			drawLines(canvas, messageLines, 0, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 0xFFFFFF);
		}
	}

	// ======== IDLE TIMER AND PICK-UPS ========
	public final void countPickUp(MapObject object) {
		stats[0]++;
	}

	public final void startIdleTimer() {
		// Loaded from tuning, which the generator sets to 8000 ms.
		idleTimer = tuning[1];
	}

	public final void restartIdleTimer() {
		// Only refreshes a timer that is still running; an expired timer stays at zero.
		if (canActNow()) {
			idleTimer = tuning[1];
		}
	}

	public final boolean canActNow() {
		return idleTimer > 0;
	}

	public final boolean hasValidTrail() {
		return canActNow();
	}

	// ======== RITUAL ========
	// the focus of a ritual is the nearest other live, unguarded solid object that takes part, to its first point
	public final void chooseRitualFocus() {
		// Distances are measured to the first point of the player's linked ritual object. An
		// object with flag 256 counts only if it also has 1024, so the USED and ACTIVE values from
		// the generator qualify while USED alone does not.
		MapObject ritual = player.link;
		ritualFocus = null;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < objects.size(); i++) {
			MapObject object = (MapObject) objects.elementAt(i);
			int distance = approxDistance(object.pos, ritual.points[0]);
			if (object != player && object != ritual && object.hasBehavior(1) && !object.hasFlag(8) && !object.hasFlag(1) && (!object.hasFlag(256) || object.hasFlag(1024)) && distance < best) {
				best = distance;
				ritualFocus = object;
			}
		}
	}

	// ======== HUNT MINIGAME ========
	// {result, time left, time per key, keys done, key count, keys...}
	public static final int[] newHuntState(int ms, int count, int unused) {
		// Each key is one of the five buttons, picked at random; state[0] starts at 0 and state[3]
		// at 0.
		int[] state = new int[5 + count];
		state[1] = ms;
		state[2] = ms;
		state[4] = count;
		for (int i = 0; i < count; i++) {
			state[5 + i] = randomInt(5);
		}
		return state;
	}

	public static final int[] newTargetState(int ms, int count, int level, int unused) {
		// Each level adds one more key to the sequence.
		return newHuntState(ms, count + level, unused);
	}

	public static final int[] buttonActions = {GameCanvas.UP, GameCanvas.DOWN, GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.FIRE};

	public static final void advanceHuntState(int dt, int[] state) {
		// Result 0 means running, 1 success and 2 failure; a finished state no longer changes.
		if (0 != state[0]) {
			return;
		}
		for (int button = 0; button < buttonActions.length; button++) {
			if (activeGame.isActionPressed(buttonActions[button])) {
				// A wrong button fails at once; a right one advances and restores the full time
				// for the next key.
				if (button != state[5 + state[3]]) {
					state[0] = 2;
					return;
				}
				state[3]++;
				state[1] = state[2];
				if (state[3] == state[4]) {
					state[0] = 1;
					return;
				}
			}
		}
		// Time runs down only while no key finishes the round: 1000 ms at dt 50 fails after 20
		// idle ticks.
		state[1] -= dt;
		if (state[1] <= 0) {
			state[0] = 2;
		}
	}

	public static final int huntResult(int[] state) {
		// No state counts as still running.
		if (null == state) {
			return 0;
		}
		return state[0];
	}

	public static final void drawPattern(Canvas2 canvas, int[] state, int x, int y, int gap) {
		for (int i = 0; i < state[4]; i++) {
			// Keys already done use style 2, the current key style 1 while blinking, and the rest
			// style 0.
			drawFrameSprite(canvas, x + i * (getFrameWidth(FRAME_BUTTONS) + gap), y, state[5 + i], i < state[3] ? 2 : i == state[3] && isBlinking() ? 1 : 0);
		}
	}

	// ======== ATTACK MINIGAME ========
	// {cursor 0..1000, direction, speed, window, passes left}
	public final int[] newCursorState(int window, int passes, int speed) {
		// The cursor starts at 0 moving up, with every pass still left.
		return new int[] {0, 1, speed, window, passes};
	}

	public final void moveCursor(int dt, int[] state) {
		// Movement is direction * speed * dt / 10000: speed 2000 at dt 50 moves 10, so a sweep
		// from 0 to 1000 takes 100 ticks.
		state[0] += state[1] * state[2] * dt / 10000;
		if (state[0] >= 1000 || state[0] <= 0) {
			// At either end the cursor is clamped, turns round and uses up one pass.
			state[0] = Math.max(0, Math.min(1000, state[0]));
			state[1] = -state[1];
			state[4]--;
		}
	}

	// the lit key (RIGHT in the first half, LEFT in the second) hits while the cursor is in the window at its end
	public final int cursorResult(int[] state) {
		boolean left = isActionPressed(GameCanvas.LEFT);
		boolean right = isActionPressed(GameCanvas.RIGHT);
		if (left || right) {
			boolean lit = state[0] < 500 ? right : left;
			// With window 100, RIGHT at 50 returns 2, RIGHT at 300 returns 1, and LEFT at 50
			// returns 1 because RIGHT is the lit key there.
			if (lit && (state[0] < state[3] || state[0] > 1000 - state[3])) {
				return 2;
			}
			return 1;
		}
		// Without a key press, running out of passes counts as a miss (1); otherwise 0 means still
		// running.
		if (state[4] <= 0) {
			return 1;
		}
		return 0;
	}

	// ======== SCREENS ========
	public final void showScreen(int screen, Object[] args) {
		// Only screen 0 is handled, and not while a box is open, so message boxes never stack.
		if (0 != screen || null != messageLines) {
			return;
		}
		int textId = ((Integer) args[0]).intValue();
		// args[0] is the text id as an Integer; args[1] fills the %1 placeholder.
		messageLines = wrapText(formatString(strings[textId], new Object[] {args[1]}), 0, screenWidth - 24);
		// blockCount goes up here and down in closeMessageBox, so the two must stay paired.
		blockCount++;
		pushScreen(-1, TEXT_OK);
	}

	public final void closeMessageBox() {
		messageLines = null;
		blockCount--;
		popScreen();
	}

	public final boolean isFadeActive() {
		return 0 != pendingTransition || null != messageLines;
	}

	public final boolean isInteractionBlocked() {
		return null != messageLines;
	}

	public final boolean isMessageBoxOpen() {
		return null != messageLines;
	}

	public final void onKeyPressed(int key) {
		if (null != messageLines) {
			// While a box is open, only key codes -6, -7 or fire close it; the key is removed from
			// pressedKeys so the closing press does not reach the game.
			if (-7 == key || -6 == key || isFireKey(key)) {
				removeKey(pressedKeys, key);
				closeMessageBox();
			}
			return;
		}
		// Key -6 toggles sound and relabels the left soft key to match; -7 shuts down.
		if (-6 == key) {
			toggleSound();
			setSoftKey(0, isSoundOn() ? TEXT_SOUND_ON : TEXT_SOUND_OFF);
			playSoundEffect(15);
		} else if (-7 == key) {
			shutdown();
		}
	}

	public final boolean isFireKey(int key) {
		try {
			return GameCanvas.FIRE == toGameAction(key);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public final String getLabel(int id) {
		return strings[id];
	}

	public final void paintSoftKeys(Canvas2 canvas, int x, int y, int width, int height, String[] labels) {
		canvas.color = 0;
		canvas.fillRect(x, y, width, height);
		if (null != labels[0]) {
			drawText(canvas, labels[0], 0, x + 2, y + 1, 0, 0xFFFF00);
		}
		if (null != labels[1]) {
			drawText(canvas, labels[1], 0, x + width - 2, y + 1, Graphics.RIGHT, 0xFFFF00);
		}
	}

	public final boolean canPaint(Canvas2 canvas) {
		if (canvas != currentLayer) {
			// When another canvas is asked to paint, the current layer's pixels are copied into it
			// first.
			currentLayer.copyPixelsTo(canvas.pixels);
		}
		return true;
	}

	public final void onLoadProgress(int percent) {
		Canvas2 canvas = currentLayer;
		canvas.setClipRect(0, 0, screenWidth, screenHeight);
		canvas.color = 0;
		canvas.fillRect(0, 0, screenWidth, screenHeight);
		canvas.color = 0xFFFFFF;
		canvas.drawRect(20, 100, screenWidth - 40, 8);
		// The bar fills in proportion to percent: a 240-px screen at 50 fills 98 px.
		canvas.fillRect(22, 102, (screenWidth - 44) * percent / 100, 4);
		canvas.beginFrame(graphics);
		canvas.flush();
		flushGraphics();
	}

	public final void onPaused() {
		stopSound();
	}

}
