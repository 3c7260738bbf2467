/*
 * Represents one world entity: fixed-point position, hit points, flag and behavior bitmasks,
 * animation state, an optional waypoint path, and links to other entities. `update(dt)` runs a
 * subsystem for each enabled behavior bit, and `draw(canvas, pass)` does the same for the render
 * pass. The subsystems are interaction minigames, scripted actions, physics, collision-checked
 * movement, doors, hazards, animation, effects and swings. The player (`controlMode` 2) picks a
 * `nearby` partner, sets `link` on both sides, and drives a per-type minigame through `step`,
 * where 1000 ends it. Paths are `int[n][5]` nodes of x, y, z, node type and cumulative distance,
 * walked by `advancePath` through `pathPos` and `speed`. The static `tmp`/`rect` arrays are
 * scratch shared by every instance, so a value left in one lasts only until another method writes
 * the same array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

public final class MapObject {

	/**
	 * Type description shared with other instances; supplies max hp, default flags, behaviors,
	 * animations, speed, attacks and collision shape, and message 12 can swap it.
	 */
	public EntityData data;

	public int id = -1;

	public short hp;

	/**
	 * Per-instance flag bits; `hasFlag` also reports bits set on `data`, so clearing a bit here
	 * does not hide the same bit set on the type.
	 */
	public int flags;

	/**
	 * The value 2 marks the object `updateInteraction` drives and `isValidTarget` accepts;
	 * `onDoorMessage` saves the player's value and zeroes it while a door moves.
	 */
	public byte controlMode;

	public byte layer;

	/**
	 * While true, `setState` and `playState` return at once; message 25 sets it.
	 */
	private boolean stateLocked = false;

	private int currentState = 1;

	/**
	 * State seen at the end of the previous `update`; `updateFrames` reloads animation data only
	 * when the current state differs, so writing 0 here forces a reload.
	 */
	private int prevState = 0;

	/**
	 * Timed override from `playState`; while nonzero `currentState()` returns it instead of the
	 * base state.
	 */
	public int overrideState = 0;

	/**
	 * Milliseconds left on the override; when `update` counts it down to 0 it calls `playState(0)`
	 * to drop the override.
	 */
	private int overrideTime = 0;

	/**
	 * Scene slot index, or -1 when none is held; `releaseGridSlot` returns it.
	 */
	public byte gridSlot = -1;

	/**
	 * Nonzero makes `draw` skip the object during alternate `blinkPeriod`-long intervals measured
	 * by `blinkTime`.
	 */
	public int blinkPeriod = 0;

	public int blinkTime = 0;

	/**
	 * General countdown in milliseconds, lowered to no less than 0 by each `update`; minigames,
	 * AI, traps and dispensers read it as a delay.
	 */
	public int time = 0;

	public int burstTimer = 0;

	public int burstIndex = 0;

	/**
	 * Behavior bit set copied from the type in `init`; `setBehavior` can clear any bit but can
	 * only turn a bit back on if the type has it.
	 */
	public int behaviors;

	/**
	 * Static scratch vectors shared by every instance and method; a caller must read a result
	 * before calling anything else that writes the same array.
	 */
	public static int[] tmp0 = new int[3];

	public static int[] tmp1 = new int[3];

	public static int[] tmp2 = new int[3];

	public static int[] tmp3 = new int[3];

	public static int[] tmp4 = new int[3];

	public static int[] tmp5 = new int[3];

	public static int[] tmp6 = new int[3];

	public static int[] tmp7 = new int[3];

	public static int[] tmp8 = new int[3];

	public static int[] tmp9 = new int[3];

	/**
	 * Scratch rectangles laid out as min x, min y, max x, max y; overlap tests fill them and
	 * drawing code uses `rectA` to save the canvas clip.
	 */
	public static int[] rectA = new int[5];

	public static int[] rectB = new int[5];

	public int angle;

	/**
	 * Starts at `Integer.MIN_VALUE` so the first `updateFrames` sees an angle change and computes
	 * `direction`.
	 */
	public int prevAngle = Integer.MIN_VALUE;

	/**
	 * World position x, y and height z; z of 0 is the ground and drawing shifts the clip when z is
	 * negative.
	 */
	public int[] pos = new int[3];

	/**
	 * Position at the start of the current `update`; `move` sweeps from here to `pos` to find
	 * collisions.
	 */
	public int[] prevPos = new int[3];

	/**
	 * Frame lists indexed by `direction`; each inner array holds the frame ids of one facing.
	 */
	public short[][] frames;

	public short[][] shadowFrames;

	public byte direction;

	public int animTime;

	public int animLength;

	/**
	 * Optional state-to-animation remap; null means identity, otherwise a 34-entry table from
	 * `remapState`.
	 */
	public int[] stateMap;

	// unit diagonals in 16.16 fixed point
	public static final int[][] DIAGONALS = {{46340, 46340, 0}, {46340, -46340, 0}, {-46340, 46340, 0}, {-46340, -46340, 0}};

	/**
	 * Current interaction partner; `beginInteraction` points the partner's `link` back at this
	 * object and `endInteraction` clears both.
	 */
	public MapObject link;

	/**
	 * Interaction candidate found by `updateInteraction`; `updateLink` promotes it to `link` when
	 * the player presses the right button.
	 */
	public MapObject nearby;

	/**
	 * Interaction phase: 0 idle, 1 just started, 1000 finished; `updateLink` clamps it to 0..1000
	 * after each step and ends the interaction on 1000. `updateSwing` reuses it as a target
	 * amplitude.
	 */
	public int step;

	public int counter;

	public int aux = 0;

	/**
	 * Five-int scratch point owned by the instance; pit falls store the start here, swings the
	 * rope end, doors a clip rectangle and bursts a fixed aim point, with element 0 equal to 0
	 * meaning not yet computed.
	 */
	public int[] auxPoint = new int[5];

	/**
	 * Reel minigame state kept in statics, so only one reel can run at a time.
	 */
	public static boolean reversed = false;

	public static int totalHits = 0;

	public static int spinSpeed = 0;

	public static int hitCount = 0;

	public static int flashAngle = 0;

	public static int flashTime = 0;

	public static int cursorAngle = 0;

	public static int[] minigameState;

	public static int[] cursorState;

	/**
	 * Waypoints as x, y, z, node type, cumulative distance from node 0; node type 2 wraps the walk
	 * back to the start and type 4 halts it.
	 */
	public int[][] path;

	public int pathPos;

	public int pathLength;

	public boolean pathStopped;

	/**
	 * Signed path speed in distance units per second; negative walks toward node 0.
	 */
	public int speed;

	/**
	 * Trigger rectangle as offsets from `pos`, min x, min y, max x, max y; null means
	 * `isTriggeredBy` falls back to shape overlap.
	 */
	public int[] triggerBox = null;

	/**
	 * World points used as cover spots or ritual stops; bit 1 of element 3 marks a cover point
	 * claimed by an AI.
	 */
	public int[][] points = null;

	/**
	 * Active scripted actions as bits: 2 walk path, 4 cover AI, 8 burst fire, 0x20 trap; follow
	 * needs both 2 and 16 (0x12).
	 */
	public int actions = 0;

	public int aiStep;

	public boolean pingPong = false;

	public MapObject target;

	public int[] claimedPoint = null;

	public int[] coverPoint = null;

	public int burstInterval = 0;

	/**
	 * Bit i set when `target.points[i]` had a clear line from this object at the last
	 * `findVisiblePoints`.
	 */
	public int visiblePoints;

	public byte burstCount;

	/**
	 * Player control mode and interaction behavior saved while a door with nonzero `controlMode`
	 * moves; `updateDoor` restores them when it stops.
	 */
	public static byte savedControlMode;

	public static boolean savedCanInteract;

	/**
	 * Id of the hazard that last hit this object; with flag 524288 it keeps the same hazard from
	 * hitting again until that flag is cleared.
	 */
	public int lastHitBy;

	public int effectHandle = -1;

	public int[] velocity = new int[3];

	/**
	 * Sets `prevPos` too, so the next `move` sweep has zero length and the jump is not collision
	 * checked.
	 */
	public final void teleport(int[] destination) {
		setPosition(destination);
		GameEngine.copyVector(prevPos, pos);
	}

	/**
	 * Mode 0 copies the full world position; modes 1 and 2 write only the screen x and y; other
	 * modes leave `out` untouched.
	 */
	public final void getProjected(int[] out, int mode) {
		switch (mode) {
		case 0:
			out[0] = pos[0];
			out[1] = pos[1];
			out[2] = pos[2];
			return;
		case 1:
		case 2:
			out[0] = FishingScene.screenX(pos);
			out[1] = FishingScene.screenY(pos);
			break;
		default:
			break;
		}
	}

	public final void setPosition(int[] position) {
		setPositionTo(position[0], position[1], position[2]);
	}

	public final void setPositionTo(int x, int y, int z) {
		pos[0] = x;
		pos[1] = y;
		pos[2] = z;
	}

	public final void faceTowards(int[] point) {
		faceTowardsXY(point[0], point[1]);
	}

	/**
	 * `computeAngle` reports through the static `angleResult`, which must be read before another
	 * angle computation overwrites it.
	 */
	public final void faceTowardsXY(int x, int y) {
		GameEngine.computeAngle(x - pos[0], y - pos[1]);
		setAngle(GameEngine.angleResult);
	}

	public final void setAngle(int value) {
		angle = GameEngine.normalizeAngle(value);
	}

	/**
	 * Chebyshev distance: the larger axis difference, e.g. dx 3 and dy -5 give 5.
	 */
	public final int boxDistance(MapObject other) {
		return Math.max(Math.abs(other.pos[0] - pos[0]), Math.abs(other.pos[1] - pos[1]));
	}

	public final int distanceTo(MapObject other) {
		return GameEngine.approxLength(other.pos[0] - pos[0], other.pos[1] - pos[1]);
	}

	public final void resetAnimation() {
		stateMap = null;
		updateFrames(0);
	}

	/**
	 * Reloads frames when the state changed since the last update, otherwise advances time by the
	 * loop mode of the mapped state. It then recomputes the facing index when angle or state
	 * changed.
	 */
	public final void updateFrames(int dt) {
		if (0 == data.animations.length) {
			return;
		}
		int state = currentState();
		int mapped = mapState(state);
		if (state != prevState) {
			for (int i = 0; i < data.animations.length; i++) {
				// Animation entries are state id, frame set id, shadow set id or negative for
				// none, and length in milliseconds.
				int[] entry = data.animations[i];
				if (mapped != entry[0]) {
					continue;
				}
				frames = GameEngine.getAnimation(entry[1]);
				if (entry[2] < 0) {
					shadowFrames = null;
				} else {
					shadowFrames = GameEngine.getAnimation(entry[2]);
				}
				animTime = 0;
				animLength = entry[3];
				// Looping animations on types with extended flag 64 start at a random time within
				// the loop instead of 0.
				if (0 == EntityData.loopModes[mapped] && data.hasExtFlag(64)) {
					animTime = GameEngine.randomInt(animLength);
				}
				break;
			}
		} else {
			// Mode 0 loops, e.g. time 900 plus dt 200 with length 1000 gives 100; mode 1 holds the
			// time; mode 2 stops on the last millisecond.
			switch (EntityData.loopModes[mapped]) {
			case 0:
				animTime += dt;
				animTime %= animLength;
				break;
			case 1:
				animTime %= animLength;
				break;
			case 2:
				animTime = Math.min(animTime + dt, animLength - 1);
				break;
			default:
				break;
			}
		}
		if (null != frames && 0 != frames.length) {
			if (angle != prevAngle || state != prevState) {
				// `direction` changes only when angle or state changed, so the facing frame stays
				// put between turns.
				direction = (byte) GameEngine.scaleAngle(angle, frames.length, hasFlag(16777216));
			}
			return;
		}
	}

	/**
	 * Pass 2 draws the shadow set for any layer; other passes draw the body only when the pass
	 * equals `layer`.
	 */
	public final void drawBody(Canvas2 canvas, byte pass) {
		if (2 == pass && null == shadowFrames) {
			return;
		}
		if (pass != layer && pass != 2) {
			return;
		}
		if (null == frames) {
			return;
		}
		short[] frameSet = 2 != pass ? frames[direction] : shadowFrames[direction];
		if (0 == frameSet.length) {
			return;
		}
		// Frame index scales elapsed time to the set size: 4 frames, length 1000 and time 600 give
		// index 2.
		short frame = frameSet[animTime * frameSet.length / animLength];
		// `pos` is altered for the shadow pass and restored from `tmp5` at the end, so callers see
		// it unchanged.
		GameEngine.copyVector(tmp5, pos);
		if (pass == 2) {
			pos[2] = 0;
		}
		getProjected(tmp4, 1);
		// A negative height means the sprite sits below the ground line; the canvas clip is
		// narrowed to the frame rectangle lifted by `pos[2] >> 12` and restored after drawing.
		boolean clipped = pos[2] < 0;
		if (clipped) {
			GameEngine.getClipBounds(canvas, rectA);
			GameEngine.computeFrameRect(frame, tmp4[0], tmp4[1] + (pos[2] >> 12), rectB, 0);
			GameEngine.clipToBounds(canvas, rectB);
		}
		FishingScene.drawSprite(canvas, frame, tmp4[0], tmp4[1]);
		if (clipped) {
			GameEngine.setClipBounds(canvas, rectA);
		}
		GameEngine.copyVector(pos, tmp5);
	}

	/**
	 * Returns the length of the first animation entry for the state, or 0 if the type has none.
	 */
	public final int getStateDuration(int state) {
		for (int i = 0; i < data.animations.length; i++) {
			if (state == data.animations[i][0]) {
				return data.animations[i][3];
			}
		}
		return 0;
	}

	/**
	 * Creates an identity table on first use; clearing `prevState` makes `updateFrames` load the
	 * new mapping at once.
	 */
	public final void remapState(int state, int mapped) {
		if (null == stateMap) {
			stateMap = new int[34];
			for (int i = 0; i < 34; i++) {
				stateMap[i] = i;
			}
		}
		stateMap[state] = mapped;
		prevState = 0;
		updateFrames(0);
	}

	public final int mapState(int state) {
		if (null == stateMap) {
			return state;
		}
		return stateMap[state];
	}

	/**
	 * Sweeps from `prevPos` to `pos` and returns true when nothing was hit. On a hit it backs up
	 * to the last free sample, then may slide along one of the four diagonals. It settles the
	 * object unless a slide used the whole remaining distance.
	 */
	public final boolean move(int dt) {
		if (sweepTo(prevPos, pos, tmp5, -1, 0) <= 0) {
			return true;
		}
		// `tmp9` holds the blocked part of the move, from the last free point to where the object
		// tried to go.
		GameEngine.subVector3(tmp9, pos, tmp5);
		setPosition(tmp5);
		boolean stop = true;
		if (data.slidesOnWalls) {
			int best = Integer.MAX_VALUE;
			for (int i = 0; i < DIAGONALS.length; i++) {
				int along;
				// Only diagonals with a positive component along the blocked motion are tried; the
				// projection length `along` is how far to slide.
				if ((along = GameEngine.dotVector2(DIAGONALS[i], tmp9)) > 0) {
					GameEngine.scaleVector2(tmp7, DIAGONALS[i], along);
					GameEngine.addVector2(tmp8, tmp5, tmp7);
					int remaining;
					// A slide is kept when it loses less than its full length and beats the best
					// so far; `sweepTo` leaves the reached point in `tmp7`. A remaining distance
					// of 0 means a clean slide and skips `settle`.
					if ((remaining = sweepTo(tmp5, tmp8, tmp7, -1, 0)) < along && remaining < best) {
						setPosition(tmp7);
						best = remaining;
						if (0 == remaining) {
							stop = false;
							break;
						}
					}
				}
			}
		}
		if (stop) {
			settle();
		}
		return false;
	}

	/**
	 * Samples the straight line in steps no longer than the smaller tile side and probes a circle
	 * of the object's radius at each sample. It returns 0 when clear, otherwise the distance left
	 * from the last free sample. Example: length 100, tile 32 gives 4 steps, and a hit at step 3
	 * returns 100 - 2*100/4 = 50.
	 */
	public final int sweepTo(int[] from, int[] to, int[] lastFree, int passMask, int extraMask) {
		if (from[0] == to[0] && from[1] == to[1]) {
			return 0;
		}
		int length = GameEngine.approxLength(from[0] - to[0], from[1] - to[1]);
		int stepSize = Math.min(FishingScene.activeGame.tileWidth, FishingScene.activeGame.tileHeight);
		int steps = (length + stepSize - 1) / stepSize;
		if (null != lastFree) {
			GameEngine.copyVector(lastFree, from);
		}
		for (int i = 1; i <= steps; i++) {
			GameEngine.lerpVector3(tmp4, from, to, 0, steps, i);
			// The scene's hit mode is set around the probe and restored to 0, so other probes see
			// the default mode.
			FishingScene.setHitMode(data.slidesOnWalls ? 1 : 0);
			Object hit = FishingScene.activeGame.probeCircle(tmp4[0], tmp4[1], data.radius, true, true, this, passMask, data.collisionMask | extraMask);
			FishingScene.setHitMode(0);
			// A hit against the scene itself is ignored when the type's `ignoreMask` has the bit
			// for the current hit mode.
			if (null != hit && hit instanceof FishingScene && 0 != (data.ignoreMask & 1 << FishingScene.hitMode)) {
				hit = null;
			}
			if (null != hit) {
				return length - (i - 1) * length / steps;
			}
			if (null != lastFree) {
				GameEngine.copyVector(lastFree, tmp4);
			}
		}
		return 0;
	}

	/**
	 * Halts motion, then plain movers go idle while objects with scripted movement behaviors stop
	 * their actions instead.
	 */
	public final void settle() {
		stopVelocity();
		if (!hasBehavior(7) && !hasBehavior(8) && !hasBehavior(10)) {
			setState(data.getIdleState());
			return;
		}
		stopActions();
	}

	/**
	 * Runs once at step 1 and then ends the interaction with step 1000. It advances the partner's
	 * cycle count, e.g. aux 2 with `dispenseInfo[0]` 3 gives 0, queues event 17 with it, and
	 * optionally spawns an effect.
	 */
	public final void updateDispenser(int dt) {
		if (1 != step) {
			return;
		}
		int count = ++link.aux % link.data.dispenseInfo[0];
		FishingScene.activeGame.queueEvent(0, -1, 17, link.id, count);
		int effect;
		if ((effect = link.data.dispenseInfo[1]) >= 0) {
			MapObject spawned = FishingScene.activeGame.spawnObject(effect, false, 0, link.pos);
			// The partner's `time` becomes the spawned effect's state length, and `canInteract`
			// refuses the partner until it runs out.
			link.time = spawned.getStateDuration(spawned.currentState());
		}
		step = 1000;
	}

	/**
	 * Step 1 copies the partner's path so the rider keeps its own progress on it. Type 9 shifts
	 * the copy to start at the rider, other types replace node 0 with the rider's position.
	 * Collision movement (behavior 2) is turned off for the ride.
	 */
	public final void updateRide(int dt) {
		switch (step) {
		case 1:
			if (null == link.path) {
				return;
			}
			path = new int[link.path.length][5];
			for (int i = 0; i < path.length; i++) {
				System.arraycopy(link.path[i], 0, path[i], 0, 5);
			}
			if (link.data.typeId == 9) {
				GameEngine.subVector3(tmp0, pos, path[0]);
				for (int i = 0; i < path.length; i++) {
					GameEngine.addVector3(path[i], path[i], tmp0);
				}
			} else {
				int[] start = new int[5];
				start[3] = 1;
				start[0] = pos[0];
				start[1] = pos[1];
				start[2] = pos[2];
				path[0] = start;
			}
			measurePath();
			setAngle(link.pathAngle());
			setBehavior(2, false);
			setState(data.getLinkedState(link.data.actionState));
			speed = data.speed;
			aux = 0;
			step++;
			return;
		case 2:
			// The path advances only while no counter or state override is running; reaching the
			// end restores collision movement and ends the interaction.
			if (0 == counter && 0 == overrideState) {
				if (advancePath(dt)) {
					setBehavior(2, true);
					setState(1);
					step = 1000;
					return;
				}
				if (10 == link.data.typeId) {
					setAngle(segmentAngleAt(pathPos));
				}
				break;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Hop on a type 10 partner: FIRE starts a rise over half the state 13 animation. At height
	 * 65536 `aux` is negated so the same rate brings it down, and landing resets `counter` for
	 * another hop.
	 */
	public final void updateHop(int dt) {
		if (10 == link.data.typeId) {
			switch (counter) {
			case 0:
				if (!FishingScene.activeGame.isFadeActive() && 3 == FishingScene.activeGame.phase) {
					if (!isActionPressed(GameCanvas.FIRE)) {
						return;
					}
					counter++;
					aux = getStateDuration(13) / 2;
					playState(13);
					return;
				}
				break;
			case 1:
				// Rate scales with dt over `aux`, e.g. aux 250 and dt 50 add 13107.
				pos[2] += 65536 * dt / aux;
				if (pos[2] >= 65536) {
					pos[2] = 65536;
					aux = -aux;
					return;
				}
				if (pos[2] <= 0) {
					pos[2] = 0;
					counter = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * On the shadow pass, projects the partner's position onto the straight line from its path
	 * start to its path end and draws a marker sprite at that point.
	 */
	public final void drawRideMarker(Canvas2 canvas, byte pass) {
		if (2 == pass && null != link) {
			if (9 != data.typeId && 39 != data.typeId) {
				return;
			}
			tmp0[2] = 0;
			GameEngine.subVector2(tmp0, link.path[link.path.length - 1], link.path[0]);
			int length = GameEngine.vectorLength(tmp0);
			// After division `tmp0` is the path's unit direction, so `along` below is distance
			// from the start in the same units as `length`.
			GameEngine.divideVector2(tmp0, tmp0, length);
			GameEngine.subVector2(tmp1, link.pos, link.path[0]);
			int along = GameEngine.dotVector2(tmp1, tmp0);
			GameEngine.lerpVector3(tmp2, link.path[0], link.path[link.path.length - 1], 0, length, along);
			GameEngine.drawSprite(canvas, 452, FishingScene.screenX(tmp2), FishingScene.screenY(tmp2));
			return;
		}
	}

	/**
	 * Walks to the partner's first path node, whose node type is the number of hits needed. It
	 * sets the walk action bit so `updateActions` moves the object, and message 22 clears
	 * `actions` when the walk is done.
	 */
	public final void beginReel() {
		int[] node = link.path[1];
		// Starts the cursor at 360304, the exclusive top of the second strike window, so play
		// opens just outside it.
		counter = 360304;
		cursorAngle = counter;
		link.counter = 0;
		totalHits = node[3];
		aux = totalHits;
		reversed = false;
		spinSpeed = 205783;
		flashTime = 0;
		actions = 2;
		walkTo(node[0], node[1]);
	}

	/**
	 * Reel minigame driven by `step`. 1 waits for the walk to finish; 2 waits for the cursor to
	 * enter a strike window; 3 pushes both apart and waits for them to stop; 4 pauses at the
	 * halfway point; 5 to 7 play the release and walk the partner back.
	 */
	public final void updateReel(int dt) {
		switch (step) {
		case 1:
			if (0 == actions) {
				faceTowards(link.pos);
				link.faceTowards(pos);
				flags &= ~1;
				setState(2);
				link.setState(1);
				step = 2;
				return;
			}
			break;
		case 2:
			// Entering the window counts a strike on its own: both are pushed, one hit is removed
			// and the cursor speeds up. Unless the guard flag 1 is set, this object also takes 8
			// damage and may end the reel.
			if (isCursorInStrikeWindow()) {
				pushAway(this, 65536);
				pushAway(link, 65536);
				aux--;
				checkHalfway();
				if (aux == totalHits / 2) {
					pauseAtHalfway();
					step = 4;
				} else {
					link.setState(9);
					step = 3;
				}
				spinSpeed += 6553;
				if (!hasFlag(1)) {
					GameEngine.playSoundEffect(14);
					changeHp(-8, true);
					if (countHit()) {
						step = 5;
						return;
					}
				}
				break;
			}
			// FIRE outside the window sets flag 1, which `changeHp` treats as blocking damage, and
			// shows a flash at the cursor.
			if (isActionPressed(GameCanvas.FIRE)) {
				if (0 == GameEngine.randomInt(2)) {
					GameEngine.playSoundEffect(17);
				}
				flags |= 1;
				setState(7);
				flashTime = 500;
				flashAngle = cursorAngle;
				maybeAlert();
				return;
			}
			break;
		case 3:
			if (isCursorInStrikeWindow() && isActionPressed(GameCanvas.FIRE)) {
				flags &= ~1;
				setState(2);
				changeHp(-8, true);
				flashTime = 500;
				flashAngle = cursorAngle;
				GameEngine.playSoundEffect(14);
				if (countHit()) {
					step = 5;
					return;
				}
			}
			// When both have stopped and the cursor is outside the window, the round ends. With no
			// hits left the partner gets flag 0x100 and event 12 ends the reel; otherwise play
			// returns to step 2.
			if (isAtPathEnd() && link.isAtPathEnd() && !isCursorInStrikeWindow()) {
				flags &= ~1;
				setState(2);
				link.setState(1);
				if (aux <= 0) {
					step = 1000;
					link.flags |= 0x100;
					FishingScene.activeGame.postEvent(-1, 12, 0, 0);
					return;
				}
				step = 2;
				return;
			}
			break;
		case 4:
			if (time <= 0) {
				step = 3;
				return;
			}
			break;
		case 5:
			beginRelease();
			step = 6;
			return;
		case 6:
			advancePath(dt);
			if (0 == link.time) {
				completeRelease();
				step = 7;
				return;
			}
			break;
		case 7:
			if (link.advancePath(dt)) {
				link.setState(1);
				step = 3;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the cursor by dt times `spinSpeed` in fixed point, wrapping at 411776. `cursorAngle`
	 * keeps the value from before the advance. Steps 4 and higher freeze it, and step 3 also moves
	 * both along their push paths.
	 */
	public final void updateReelCursor(int dt) {
		if (step > 1 && !isCursorStopped()) {
			flashTime = Math.max(flashTime - dt, 0);
			int scaled = GameEngine.fixedRatioSum(0, dt, 1000);
			cursorAngle = counter;
			counter += GameEngine.fixedMul(scaled, spinSpeed);
			counter %= 411776;
			switch (step) {
			case 3:
				advancePath(dt);
				link.advancePath(dt);
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Holds for 1000 ms, which step 4 of `updateReel` counts down through `time`.
	 */
	public final void pauseAtHalfway() {
		time = 1000;
		step = 4;
		setState(7);
		link.setState(1);
	}

	public final boolean isCursorStopped() {
		if (step >= 4) {
			return true;
		}
		return false;
	}

	/**
	 * Shared counter that reports true on every second call and resets, so two damaging strikes
	 * trigger a release.
	 */
	public final boolean countHit() {
		hitCount++;
		if (2 == hitCount) {
			hitCount = 0;
			return true;
		}
		return false;
	}

	public final void beginRelease() {
		changeState(30, true);
		link.setState(1);
		link.playState(19);
		link.time = 2000;
		pushAway(this, 196608);
	}

	public final void completeRelease() {
		setState(2);
		link.changeState(3, true);
		pushAway(link, 196608);
		// The hit count drops by the integer part of the 196608 push distance.
		aux -= GameEngine.toInt(196608);
	}

	/**
	 * Half the time, if message 26 has set the partner's counter above 0, spawns the partner's
	 * effect sprite at its position.
	 */
	public final void maybeAlert() {
		if (link.counter > 0 && GameEngine.randomInt(2) > 0 && link.data.effectId > -1) {
			FishingScene.allocateSprite(link.data.effectId, link.pos, null);
		}
	}

	/**
	 * Draws the dial at a fixed screen point (144, 32); the base sprite changes once `reversed` is
	 * set, and a flash icon marks where FIRE was last pressed.
	 */
	public final void drawReel(Canvas2 canvas) {
		if (0 == step) {
			return;
		}
		FishingScene.activeGame.beginOverlay(canvas);
		GameEngine.drawSprite(canvas, reversed ? 444 : 443, 144, 32);
		if (flashTime > 0) {
			drawAngleIcon(canvas, flashAngle, 440);
		}
		drawAngleIcon(canvas, cursorAngle, 445);
		FishingScene.activeGame.endOverlay(canvas);
	}

	/**
	 * Places the icon 24 pixels from the dial centre, with y subtracted so angle 0 is straight
	 * above, e.g. angle 0 gives (144, 8).
	 */
	public final void drawAngleIcon(Canvas2 canvas, int iconAngle, int frame) {
		int radius = GameEngine.toFixed(24);
		int x = GameEngine.fixedMul(radius, GameEngine.sinFixed(iconAngle));
		int y = GameEngine.fixedMul(radius, GameEngine.cosFixed(iconAngle));
		GameEngine.drawSprite(canvas, frame, 144 + GameEngine.toInt(x), 32 - GameEngine.toInt(y));
	}

	public final boolean isCursorInStrikeWindow() {
		// The windows are the open ranges (51472, 154416) and (257360, 360304); `reversed` makes
		// every other angle the strike zone.
		boolean inWindow = cursorAngle > 51472 && cursorAngle < 154416 || cursorAngle > 257360 && cursorAngle < 360304;
		return reversed ? !inWindow : inWindow;
	}

	/**
	 * Once the remaining hits fall to half, e.g. 3 of 6, the cursor restarts at 0 and the windows
	 * invert; `reversed` keeps this from repeating.
	 */
	public final void checkHalfway() {
		if (!reversed && aux <= totalHits / 2) {
			cursorAngle = 0;
			counter = 0;
			reversed = true;
		}
	}

	/**
	 * The offset runs from the partner toward this object in both calls, scaled to `distance`, and
	 * becomes a two-node path ending on a stop node.
	 */
	public final void pushAway(MapObject object, int distance) {
		GameEngine.subVector2(tmp3, pos, link.pos);
		GameEngine.scaleVector2(tmp3, tmp3, GameEngine.fixedDiv(distance, GameEngine.approxLength(tmp3[0], tmp3[1])));
		object.setPathOffset(tmp3[0], tmp3[1]);
		object.speed = object.data.speed;
	}

	/**
	 * Message 26 stores its value in `counter`, which `maybeAlert` reads on the partner.
	 */
	public final boolean onDuelMessage(int message, int value, int extra) {
		if (26 == message) {
			this.counter = value;
			return true;
		}
		return false;
	}

	public final void beginHunt() {
		link.speed = link.data.speed;
		link.measurePath();
		minigameState = null;
		faceTowards(link.pos);
	}

	/**
	 * Ends when the prey reaches its path end. Within 458752 of the prey it creates the timing
	 * state, and on touching the prey reads the result. Result 1 plays the action and ends or
	 * moves to step 2; any other result costs the prey type's max hp.
	 */
	public final void updateHunt(int dt) {
		if (step < 1) {
			return;
		}
		if (link.isAtPathEnd()) {
			endHunt();
			return;
		}
		switch (step) {
		case 1:
			if (null == minigameState && GameEngine.approxDistance(pos, link.pos) < 458752) {
				if (-1 == link.data.targetLevel) {
					minigameState = FishingScene.newHuntState(1350, 2, 0);
				} else {
					minigameState = FishingScene.newTargetState(1350, 1, link.data.targetLevel, 0);
				}
			}
			if (overlaps(link)) {
				if (1 == FishingScene.huntResult(minigameState)) {
					playState(link.data.actionState);
					if (link.data.endsOnUse) {
						GameEngine.playSoundEffect(18);
						endHunt();
					} else {
						step = 2;
					}
				} else {
					GameEngine.playSoundEffect(14);
					changeHp(-link.data.getMaxHp(), true);
					endHunt();
				}
				minigameState = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the timing state and prey moving every frame from step 1 until the hunt finishes.
	 */
	public final void updateHuntState(int dt) {
		if (step >= 1 && 1000 != step) {
			if (null != minigameState) {
				FishingScene.advanceHuntState(dt, minigameState);
			}
			link.advancePath(dt);
			return;
		}
	}

	public final void drawHunt(Canvas2 canvas) {
		if (null != minigameState && 2 != FishingScene.huntResult(minigameState)) {
			FishingScene.drawPattern(canvas, minigameState, FishingScene.screenX(pos) + 20, FishingScene.screenY(pos), 4);
		}
	}

	/**
	 * Kills the prey, marks the hunt finished, and spawns the prey type's effect at its last
	 * position.
	 */
	public final void endHunt() {
		link.kill();
		step = 1000;
		FishingScene.allocateSprite(link.data.effectId, link.pos, null);
	}

	/**
	 * Turns off the partner's animation behavior and creates a cursor state from tuning value 5.
	 */
	public final void beginAttack() {
		setState(link.data.actionState);
		link.setBehavior(0, false);
		cursorState = FishingScene.activeGame.newCursorState(300, 15, GameEngine.fixedMul(FishingScene.activeGame.getTuning(5), 10000));
	}

	/**
	 * Aborts if the partner died or left the scene. Cursor result 2 plays state 17, queues event
	 * 13 for when it ends and counts stats[2]; result 1 posts event 13 with value 1 at once.
	 */
	public final void updateAttack(int dt) {
		if (link.hasFlag(8) || !FishingScene.activeGame.objects.contains(link)) {
			step = 1000;
		}
		switch (step) {
		case 1: {
			int result = FishingScene.activeGame.cursorResult(cursorState);
			if (2 == result) {
				GameEngine.playSoundEffect(14);
				setState(17);
				FishingScene.activeGame.queueEvent(getStateDuration(17), -1, 13, link.id, 0);
				FishingScene.activeGame.stats[2]++;
				step = 3;
				return;
			}
			if (1 == result) {
				FishingScene.activeGame.postEvent(-1, 13, link.id, 1);
				step = 3;
			}
			break;
		}
		default:
			break;
		}
	}

	public final void updateAttackProgress(int dt) {
		switch (step) {
		case 1: {
			FishingScene.activeGame.moveCursor(dt, cursorState);
			// Maps cursor progress 0..1000 onto the animation, e.g. 250 with length 800 gives time
			// 200.
			animTime = cursorState[0] * animLength / 1000;
			break;
		}
		default:
			break;
		}
	}

	public final void drawAttack(Canvas2 canvas) {
		if (FishingScene.activeGame.isMessageBoxOpen()) {
			return;
		}
		switch (step) {
		case 1:
			FishingScene.activeGame.beginOverlay(canvas);
			// Below 500 the right prompt blinks and the left stays lit, above 500 the other way
			// round; exactly 500 draws neither.
			if (cursorState[0] < 500) {
				if (FishingScene.isBlinking()) {
					FishingScene.drawFrameSprite(canvas, 123, 94, 3, FishingScene.activeGame.isActionPressed(GameCanvas.RIGHT) ? 2 : 0);
				}
				FishingScene.drawFrameSprite(canvas, 63, 94, 2, FishingScene.activeGame.isActionPressed(GameCanvas.LEFT) ? 2 : 0);
			} else if (cursorState[0] > 500) {
				FishingScene.drawFrameSprite(canvas, 123, 94, 3, FishingScene.activeGame.isActionPressed(GameCanvas.RIGHT) ? 2 : 0);
				if (FishingScene.isBlinking()) {
					FishingScene.drawFrameSprite(canvas, 63, 94, 2, FishingScene.activeGame.isActionPressed(GameCanvas.LEFT) ? 2 : 0);
				}
			}
			FishingScene.activeGame.endOverlay(canvas);
			break;
		default:
			break;
		}
	}

	/**
	 * Called from `beginInteraction`, so the ritual starts only if FIRE is pressed that frame, the
	 * partner has points, and a focus is found; otherwise the interaction ends or `time` is set to
	 * 200 to keep the prompt shown.
	 */
	public final void beginRitual() {
		if (isActionPressed(GameCanvas.FIRE)) {
			if (null != link.points && 0 != link.points.length) {
				FishingScene.activeGame.chooseRitualFocus();
				link.setBehavior(15, false);
				setBehavior(2, false);
				if (null != FishingScene.activeGame.ritualFocus) {
					walkTo(link.points[0][0], link.points[0][1]);
					return;
				}
				step = 1000;
				return;
			}
			step = 1000;
			return;
		}
		time = 200;
	}

	public final void endRitual() {
		setBehavior(2, true);
		link.setBehavior(15, true);
	}

	/**
	 * Step 1 walks to the partner's first point, step 2 waits for state 24 to end and fires at the
	 * focus. Step 3 waits for the attack animation to end and walks back, and step 4 finishes on
	 * arrival.
	 */
	public final void updateRitual(int dt) {
		switch (step) {
		case 1:
			if (0 != overrideState) {
				return;
			}
			if (advancePath(dt)) {
				step++;
				if (null != FishingScene.activeGame.ritualFocus) {
					faceTowards(FishingScene.activeGame.ritualFocus.pos);
				}
				playState(24);
				return;
			}
			break;
		case 2:
			if (24 != currentState()) {
				step++;
				if (null != FishingScene.activeGame.ritualFocus) {
					fireAt(FishingScene.activeGame.ritualFocus.pos, 0);
					return;
				}
			}
			break;
		case 3:
			if (getFirstAttack()[8] != currentState()) {
				step++;
				walkTo(link.pos[0], link.pos[1]);
				return;
			}
			break;
		case 4:
			if (0 != overrideState) {
				return;
			}
			if (advancePath(dt)) {
				step = 1000;
			}
			break;
		default:
			break;
		}
	}

	public final void drawRitualPrompt(Canvas2 canvas) {
		// Prompt shows only with hints on, no focus chosen and the partner not flagged 1048576. It
		// is placed 20 pixels left for button 2 and right otherwise, lit steadily once started and
		// blinking before.
		if (null == FishingScene.activeGame.ritualFocus && FishingScene.activeGame.showHints && !nearby.hasFlag(1048576) && (0 == step || time != 0)) {
			int x = FishingScene.screenX(pos);
			int y = FishingScene.screenY(pos) - 15;
			if (2 == nearby.data.button) {
				x -= 20;
			} else {
				x += 20;
			}
			FishingScene.drawFrameSprite(canvas, x, y, nearby.data.button, 0 != step ? 2 : FishingScene.isBlinking() ? 1 : 0);
			return;
		}
	}

	/**
	 * Step 0 watches whether the partner moved away since last frame and sets its flag 0x100 if
	 * so. Step 1 sets up a jump toward the partner's first path node; step 2 moves forward at
	 * 262144 per second on the same rise and fall as `updateHop`.
	 */
	public final void updateJump(int dt) {
		switch (step) {
		case 0:
			if (GameEngine.approxDistance(pos, link.pos) > GameEngine.approxDistance(pos, link.prevPos)) {
				link.flags |= 0x100;
				return;
			}
			break;
		case 1:
			aux = getStateDuration(13) / 2;
			playState(12);
			faceTowards(link.path[0]);
			step = 2;
			return;
		case 2:
			GameEngine.setFromAngle(tmp4, angle, 262144 * dt / 1000);
			GameEngine.addVector2(pos, pos, tmp4);
			pos[2] += 65536 * dt / aux;
			if (pos[2] >= 65536) {
				pos[2] = 65536;
				aux = -aux;
				return;
			}
			if (pos[2] <= 0) {
				pos[2] = 0;
				link.flags |= 0x100;
				step = 1000;
				counter = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Pulls the faller from its start toward the pit, with progress squared for acceleration, e.g.
	 * counter 500 gives 250 of 1000. The pit's height is set to -196608 only for the interpolation
	 * so the faller also sinks.
	 */
	public final void updatePitFall(int dt) {
		if (step > 0) {
			link.pos[2] = -196608;
			GameEngine.lerpVector3(pos, auxPoint, link.pos, 0, 1000, counter * counter / 1000);
			link.pos[2] = 0;
			setState(33);
		}
	}

	/**
	 * Progress grows 1.5 per millisecond and caps at 1000 after about 667 ms; `time` is held at
	 * 2000 until then, so the fall ends 2000 ms after reaching the pit.
	 */
	public final void advancePitFall(int dt) {
		if (step > 0) {
			counter += dt * 1500 / 1000;
			counter = Math.min(counter, 1000);
			if (1000 == counter) {
				if (0 == time) {
					step = 1000;
					return;
				}
			} else {
				time = 2000;
			}
		}
	}

	/**
	 * Only the live object with `controlMode` 2 scans for partners, and the first qualifying
	 * object in scene order wins. The scan runs with no link, or when flag 8192 is set and the
	 * partner lacks flag 8388608. Free walking runs only if there was no link before or after
	 * `updateLink`.
	 */
	public final void updateInteraction(int dt) {
		if (!hasFlag(8) && 2 == controlMode) {
			boolean busy = hasFlag(8192);
			boolean linkHeld = false;
			if (null != this.link) {
				linkHeld = this.link.hasFlag(8388608);
			}
			if (null == this.link || busy && !linkHeld) {
				nearby = null;
				Vector objects = FishingScene.activeGame.objects;
				int size = objects.size();
				for (int i = 0; i < size; i++) {
					MapObject other = (MapObject) objects.elementAt(i);
					if (other != this && canInteract(other)) {
						nearby = other;
						break;
					}
				}
			}
			MapObject previousLink = this.link;
			updateLink(dt);
			if (null == this.link && null == previousLink) {
				updateWalk(dt);
			}
			return;
		}
	}

	/**
	 * Walks while a direction is held: speed 65536 per second and dt 50 move 3276 along the input
	 * angle. No input, freeze flag 128 or a fade leaves it idle; zero speed, a scene block or flag
	 * 16384 skip it entirely.
	 */
	public final void updateWalk(int dt) {
		if (0 != data.speed && 0 == FishingScene.activeGame.blockCount && !hasFlag(16384)) {
			int inputAngle = FishingScene.activeGame.getFireAngle();
			if (Integer.MIN_VALUE != inputAngle && !hasFlag(128) && !FishingScene.activeGame.isFadeActive()) {
				setAngle(inputAngle);
				GameEngine.computeOffset(inputAngle, data.speed * dt / 1000);
				setPositionTo(pos[0] + GameEngine.offsetX, pos[1] + GameEngine.offsetY, pos[2]);
				setState(data.getWalkState());
				return;
			}
			setState(data.getIdleState());
			return;
		}
	}

	/**
	 * Partners that are dead or flagged 256 without 1024 are refused. Types 43 and 75 need the
	 * trigger test. Hunt and attack partners always qualify, jump partners need box distance under
	 * their radius, and dispensers, swings and rides need `time` 0 plus closeness or a trigger.
	 */
	public final boolean canInteract(MapObject other) {
		if (FishingScene.activeGame.isInteractionBlocked()) {
			return false;
		}
		if (other.hasFlag(8)) {
			return false;
		}
		if (other.hasFlag(256) && !other.hasFlag(1024)) {
			return false;
		}
		switch (other.data.typeId) {
		case 43:
			return other.isTriggeredBy(this);
		case 75:
			return other.isTriggeredBy(this);
		default:
			if (!other.hasBehavior(11) && !other.hasBehavior(5) && !other.hasBehavior(15)) {
				if (!other.hasBehavior(16) && !other.hasBehavior(18)) {
					if (other.hasBehavior(22)) {
						if (boxDistance(other) < other.data.radius) {
							return true;
						}
						return false;
					}
					return false;
				}
				return true;
			}
			if (0 == other.time && (boxDistance(other) < 2 * data.radius + other.data.radius || other.isTriggeredBy(this))) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Resets the phase, links both sides and clears actions. A pit fall records the start point
	 * and deals 10 damage without a hurt reaction; other partners start the minigame matching
	 * their first behavior in the order checked.
	 */
	public final void beginInteraction() {
		step = 1;
		counter = 0;
		link.link = this;
		actions = 0;
		switch (link.data.typeId) {
		case 75: {
			GameEngine.copyVector(auxPoint, pos);
			GameEngine.playSoundEffect(14);
			changeHp(-10, false);
			return;
		}
		default:
			if (link.hasBehavior(16)) {
				beginHunt();
				return;
			}
			if (link.hasBehavior(18)) {
				beginAttack();
				return;
			}
			if (link.hasBehavior(19)) {
				beginRitual();
				return;
			}
			if (link.hasBehavior(23)) {
				beginReel();
			}
			return;
		}
	}

	/**
	 * Clears both sides of the link; `nearby` is cleared only when it is the same partner, so its
	 * prompt does not reappear for the finished interaction.
	 */
	public final void endInteraction() {
		switch (link.data.typeId) {
		case 75:
			FishingScene.activeGame.pendingTransition = 2;
			getOffsetPointAtDistance(path[path.length - 2][4], pos, 0);
			setState(1);
			break;
		default:
			if (link.hasBehavior(19)) {
				endRitual();
			}
			break;
		}
		link.link = null;
		step = 0;
		counter = 0;
		if (nearby == link) {
			nearby = null;
		}
		link = null;
	}

	/**
	 * Swings accept only UP. Other partners accept FIRE, and ritual partners not flagged 1048576
	 * also accept their `button` 0 to 3 as UP, DOWN, LEFT or RIGHT.
	 */
	public final boolean isInteractPressed() {
		if (FishingScene.activeGame.isFadeActive()) {
			return false;
		}
		if (nearby.hasBehavior(5)) {
			return isActionPressed(GameCanvas.UP);
		}
		if (isActionPressed(GameCanvas.FIRE)) {
			return true;
		}
		if (nearby.hasBehavior(19) && !nearby.hasFlag(1048576)) {
			switch (nearby.data.button) {
			case 0:
				return isActionPressed(GameCanvas.UP);
			case 1:
				return isActionPressed(GameCanvas.DOWN);
			case 2:
				return isActionPressed(GameCanvas.LEFT);
			case 3:
				return isActionPressed(GameCanvas.RIGHT);
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Starts an interaction on the right button or when the candidate has flag 16, ending any
	 * other one first. It then runs the phase step, a per-frame companion update, and ends on step
	 * 1000 or a drop to 0 from a positive step.
	 */
	public final void updateLink(int dt) {
		int oldStep = this.step;
		if (null != nearby && link != nearby && (isInteractPressed() || nearby.hasFlag(16))) {
			if (null != link) {
				endInteraction();
			}
			link = nearby;
			beginInteraction();
			FishingScene.activeGame.onInteractionStarted();
		}
		if (null == link) {
			return;
		}
		if (1000 != this.step) {
			stepInteraction(dt);
			this.step = Math.max(0, Math.min(1000, this.step));
		}
		switch (link.data.typeId) {
		case 75:
			updatePitFall(dt);
			break;
		case 76:
			if (this.step == 1000) {
				link.getPointAtDistance(link.pathLength, pos);
				link.link = null;
				setState(1);
			}
			break;
		default:
			if (link.hasBehavior(15)) {
				updateHop(dt);
				break;
			}
			if (link.hasBehavior(16)) {
				updateHuntState(dt);
				break;
			}
			if (link.hasBehavior(18)) {
				updateAttackProgress(dt);
				break;
			}
			if (link.hasBehavior(23)) {
				updateReelCursor(dt);
			}
			break;
		}
		if (this.step == 1000 || this.step == 0 && oldStep > 0) {
			endInteraction();
		}
	}

	/**
	 * Dispatches the phase logic; type ids are checked before behaviors, and among behaviors the
	 * first match in this order wins.
	 */
	public final void stepInteraction(int dt) {
		switch (link.data.typeId) {
		case 43:
			updateReel(dt);
			return;
		case 75:
			advancePitFall(dt);
			return;
		case 76:
			updateSwingRide(dt);
			return;
		default:
			if (link.hasBehavior(11)) {
				updateDispenser(dt);
				return;
			}
			if (link.hasBehavior(15)) {
				updateRide(dt);
				return;
			}
			if (link.hasBehavior(16)) {
				updateHunt(dt);
				return;
			}
			if (link.hasBehavior(18)) {
				updateAttack(dt);
				return;
			}
			if (link.hasBehavior(22)) {
				updateJump(dt);
				return;
			}
			if (link.hasBehavior(19)) {
				updateRitual(dt);
				return;
			}
			if (link.hasBehavior(23)) {
				updateReel(dt);
			}
			return;
		}
	}

	/**
	 * Interaction overlays draw only on pass 4; partner-specific overlays come first, then a
	 * prompt for the candidate unless it starts on its own (flag 16).
	 */
	public final void drawInteraction(Canvas2 canvas, byte pass) {
		if (pass != 4) {
			return;
		}
		if (null != link) {
			switch (link.data.typeId) {
			case 76:
				drawSwingPrompt(canvas);
				break;
			default:
				if (link.hasBehavior(16)) {
					drawHunt(canvas);
					break;
				}
				if (link.hasBehavior(18)) {
					drawAttack(canvas);
					break;
				}
				if (link.hasBehavior(22)) {
					if (0 != step) {
						return;
					}
					break;
				}
				if (link.hasBehavior(5)) {
					drawSwingPrompt(canvas);
					break;
				}
				if (link.hasBehavior(23)) {
					drawReel(canvas);
				}
				break;
			}
		}
		if (null != nearby && !nearby.hasFlag(16)) {
			if (nearby.hasBehavior(19)) {
				drawRitualPrompt(canvas);
				return;
			}
			if (nearby.hasBehavior(5)) {
				drawSwingPrompt(canvas);
				return;
			}
			if (link != nearby) {
				drawButton(canvas, 4, true);
			}
		}
	}

	/**
	 * Frame 1 when active and blinking, 0 when active otherwise, 2 when inactive.
	 */
	public final void drawButton(Canvas2 canvas, int button, boolean active) {
		getProjected(tmp7, 1);
		FishingScene.drawFrameSprite(canvas, tmp7[0] + 20, tmp7[1], button, (active ? FishingScene.isBlinking() : false) ? 1 : active ? 0 : 2);
	}

	public final boolean isLinked() {
		if (null != link) {
			return true;
		}
		return false;
	}

	/**
	 * Handles the generic message codes and returns true for them. Codes that fall through are
	 * offered to each enabled behavior handler, and true is returned even when none takes them.
	 */
	public final boolean handleMessage(int message, int value, int extra) {
		switch (message) {
		case 2:
			this.blinkPeriod = value;
			blinkTime = 0;
			return true;
		case 4: {
			// Value is a percentage of max hp, e.g. -25 on 40 max gives -10.
			changeHp(value * data.getMaxHp() / 100, 0 != extra);
			return true;
		}
		case 5:
			flags |= value;
			return true;
		case 6:
			flags &= ~value;
			return true;
		// Dead objects ignore state changes; extra 0 sets the base state, anything else plays a
		// timed override.
		case 7:
			if (hasFlag(8)) {
				return true;
			}
			if (0 == extra) {
				setState(value);
			} else {
				playState(value);
			}
			updateFrames(0);
			return true;
		case 8:
			addActionAt(2, value, extra);
			return true;
		case 9:
			setAngle(value);
			return true;
		case 12: {
			EntityData newData = FishingScene.activeGame.getEntityData(value);
			if (null != newData) {
				data = newData;
				prevState = 0;
			}
			updateFrames(0);
			return true;
		}
		case 13:
			controlMode = (byte) value;
			if (extra > 0) {
				FishingScene.activeGame.snapCamera();
			}
			return true;
		// Teleports to map coordinates at ground level, logs two events, syncs `prevPos` so `move`
		// does not sweep the jump, and snaps the camera.
		case 14:
			pos[0] = FishingScene.mapToWorldX(value, extra);
			pos[1] = FishingScene.mapToWorldY(value, extra);
			pos[2] = 0;
			FishingScene.activeGame.logEvent((byte) 5);
			FishingScene.activeGame.logEvent((byte) 4);
			GameEngine.copyVector(prevPos, pos);
			FishingScene.activeGame.snapCamera();
			return true;
		case 16:
			if (value != 0) {
				flags |= 0x200;
				this.blinkPeriod = 100;
			} else {
				flags &= ~0x200;
				this.blinkPeriod = 0;
			}
			blinkTime = 0;
			return true;
		// Flag 0x80 freezes walking and scripted actions; freezing also drops a live object to
		// idle.
		case 18:
			if (value != 0) {
				flags |= 0x80;
				if (!hasFlag(8)) {
					setState(data.getIdleState());
					updateFrames(0);
				}
			} else {
				flags &= ~0x80;
			}
			return true;
		case 19:
			pathStopped = value != 0;
			break;
		case 20: {
			tmp2[0] = FishingScene.mapToWorldX(value, extra);
			tmp2[1] = FishingScene.mapToWorldY(value, extra);
			tmp2[2] = 0;
			fireAt(tmp2, 0);
			break;
		}
		case 21: {
			FishingScene.allocateSprite(value, pos, null);
			break;
		}
		case 22:
			if (2 == actions) {
				actions = 0;
			}
			break;
		case 23:
			remapState(value, extra);
			return true;
		case 24:
			setBurst(value, extra);
			return true;
		case 25:
			stateLocked = value != 0;
			return true;
		default:
			break;
		}
		if (hasBehavior(9) && onDoorMessage(message, value, extra)) {
			return true;
		}
		if (hasBehavior(6) && onAttackMessage(message, value, extra)) {
			return true;
		}
		if (hasBehavior(23) && onDuelMessage(message, value, extra)) {
			return true;
		}
		if (hasBehavior(5) && onSwingMessage(message, value, extra)) {
			return true;
		}
		return true;
	}

	/**
	 * File format: node count byte, then per node a type byte, tile x and y shorts, and an int
	 * that is read and discarded. Node 0 is the current position and is not stored in the file.
	 */
	public final void readPath(DataInputStream stream) throws IOException {
		path = new int[stream.readByte() + 1][5];
		int[] start = path[0];
		start[3] = 1;
		start[0] = pos[0];
		start[1] = pos[1];
		start[2] = pos[2];
		for (int i = 1; i < path.length; i++) {
			int[] node = path[i];
			node[3] = stream.readByte();
			short tileX = stream.readShort();
			short tileY = stream.readShort();
			node[0] = FishingScene.mapToWorldX(tileX, tileY);
			node[1] = FishingScene.mapToWorldY(tileX, tileY);
			stream.readInt();
		}
		measurePath();
	}

	public final boolean isPathIdle() {
		if (0 != speed && !pathStopped) {
			return false;
		}
		return true;
	}

	/**
	 * Fills cumulative distances: nodes at (0,0), (3,4), (3,10) store 5 and 11 with total 11. Node
	 * 0's distance is not written here.
	 */
	public final void measurePath() {
		pathLength = 0;
		pathPos = 0;
		pathStopped = false;
		for (int i = 1; i < path.length; i++) {
			GameEngine.subVector2(tmp8, path[i], path[i - 1]);
			int length = GameEngine.vectorLength(tmp8);
			pathLength += length;
			path[i][4] = pathLength;
		}
	}

	/**
	 * With zero speed this is false at any position.
	 */
	public final boolean isAtPathEnd() {
		if (speed < 0 && pathPos == 0 || speed > 0 && pathPos == pathLength) {
			return true;
		}
		return false;
	}

	public final int pointTypeAt(int distance) {
		for (int i = 1; i < path.length; i++) {
			if (distance <= path[i][4]) {
				return path[i][3];
			}
		}
		return 0;
	}

	/**
	 * Returns the first node whose distance lies in (from, to], or null. With distances 5 and 11,
	 * from 3 to 8 returns the first node but from 5 to 8 returns null. When `to` is below `from`
	 * nothing matches, so node types act only on forward motion.
	 */
	public final int[] findPathNode(int from, int to) {
		if (null == path) {
			return null;
		}
		int start = Math.max(from, 0);
		int end = Math.min(to, pathLength);
		for (int i = 1; i < path.length; i++) {
			if (start < path[i][4] && end >= path[i][4]) {
				return path[i];
			}
			if (end < path[i][4]) {
				return null;
			}
		}
		return null;
	}

	public final void getPointAtDistance(int distance, int[] out) {
		getOffsetPointAtDistance(distance, out, 0);
	}

	/**
	 * Interpolates within the first segment reaching `distance`; past the end nothing is written.
	 * A nonzero offset shifts the point along the segment's perpendicular by that length.
	 */
	public final void getOffsetPointAtDistance(int distance, int[] out, int offset) {
		for (int i = 1; i < path.length; i++) {
			if (distance <= path[i][4]) {
				int[] from = path[i - 1];
				int[] to = path[i];
				GameEngine.lerpVector3(out, from, to, path[i - 1][4], path[i][4], Math.min(distance, pathLength));
				if (offset != 0) {
					// shift sideways along the segment normal
					GameEngine.subVector2(tmp4, from, to);
					GameEngine.perpendicularVector(tmp5, tmp4);
					GameEngine.scaleVector2(tmp5, tmp5, GameEngine.fixedDiv(offset, GameEngine.fixedSqrt(GameEngine.squaredLength2(tmp5))));
					GameEngine.addVector2(out, out, tmp5);
				}
				return;
			}
		}
	}

	/**
	 * Direction from the first to the last node, ignoring bends.
	 */
	public final int pathAngle() {
		GameEngine.subVector2(tmp7, path[path.length - 1], path[0]);
		return GameEngine.vectorAngle(tmp7);
	}

	public final int segmentAngleAt(int distance) {
		for (int i = 1; i < path.length; i++) {
			if (distance <= path[i][4]) {
				GameEngine.subVector2(tmp7, path[i], path[i - 1]);
				return GameEngine.vectorAngle(tmp7);
			}
		}
		// Integer.MIN_VALUE signals a distance beyond the path; `setAngle` is given it as is by
		// callers.
		return Integer.MIN_VALUE;
	}

	/**
	 * Moves toward the clamped target, handling each node crossed: type 2 wraps the target, so
	 * reaching the end of 11 restarts at 0, and type 4 halts and queues message 19 after 333 ms to
	 * resume. A `blockMask` collision at the new point restores the old position and keeps
	 * `pathPos`.
	 */
	public final boolean advancePath(int dt) {
		if (isPathIdle()) {
			return false;
		}
		int target = Math.min(pathLength, Math.max(0, pathPos + speed * dt / 1000));
		for (int[] node = findPathNode(pathPos, target); null != node && !pathStopped; node = findPathNode(node[4], target)) {
			switch (node[3]) {
			case 2:
				target %= pathLength;
				break;
			case 4:
				pathPos = node[4];
				pathStopped = true;
				FishingScene.activeGame.queueEvent(333, id, 19, 0, 0);
				break;
			default:
				break;
			}
		}
		GameEngine.copyVector(tmp2, pos);
		getPointAtDistance(target, pos);
		Object hit = null;
		if (0 != data.blockMask) {
			hit = FishingScene.activeGame.findCollision(this, data.blockMask, 0);
		}
		if (null == hit) {
			pathPos = Math.max(0, Math.min(pathLength, target));
		} else {
			GameEngine.copyVector(pos, tmp2);
		}
		return isAtPathEnd();
	}

	/**
	 * Builds a two-node path ending on a stop node, so `advancePath` halts once the offset is
	 * covered.
	 */
	public final void setPathOffset(int dx, int dy) {
		path = new int[2][5];
		path[0][0] = pos[0];
		path[0][1] = pos[1];
		path[0][2] = 0;
		path[0][3] = 1;
		path[1][0] = pos[0] + dx;
		path[1][1] = pos[1] + dy;
		path[1][2] = 0;
		path[1][3] = 4;
		measurePath();
	}

	/**
	 * Swaps nodes end for end, including node types, then rebuilds distances with the new first
	 * node at 0.
	 */
	public final void reversePath() {
		if (null == path) {
			return;
		}
		if (1 == path.length) {
			return;
		}
		for (int i = 0; i < path.length / 2; i++) {
			int mirror = path.length - 1 - i;
			for (int j = 0; j < 5; j++) {
				int swap = path[i][j];
				path[i][j] = path[mirror][j];
				path[mirror][j] = swap;
			}
		}
		path[0][4] = 0;
		measurePath();
	}

	public final void readTriggerBox(DataInputStream stream) throws IOException {
		triggerBox = new int[4];
		triggerBox[0] = stream.readInt();
		triggerBox[1] = stream.readInt();
		triggerBox[2] = stream.readInt();
		triggerBox[3] = stream.readInt();
	}

	/**
	 * The trigger box is relative to `pos`; without one, shape overlap decides.
	 */
	public final boolean isTriggeredBy(MapObject other) {
		if (null != triggerBox) {
			rectB[0] = pos[0] + triggerBox[0];
			rectB[2] = pos[0] + triggerBox[2];
			rectB[1] = pos[1] + triggerBox[1];
			rectB[3] = pos[1] + triggerBox[3];
			return other.intersectsRect(rectB);
		}
		return overlaps(other);
	}

	/**
	 * File format: a count byte, then tile x and y shorts per point converted to world
	 * coordinates.
	 */
	public final void readPoints(DataInputStream stream) throws IOException {
		points = new int[stream.readByte()][4];
		for (int i = 0; i < points.length; i++) {
			short tileX = stream.readShort();
			short tileY = stream.readShort();
			points[i][0] = FishingScene.mapToWorldX(tileX, tileY);
			points[i][1] = FishingScene.mapToWorldY(tileX, tileY);
		}
	}

	/**
	 * Sets the bit and starts it: 2 walks the current path, 4 resets the cover AI, 8 arms a burst
	 * with the type's burst size.
	 */
	public final void addAction(int action) {
		actions |= action;
		switch (action) {
		case 2:
			startPathOnce();
			return;
		case 4:
			resetAi();
			return;
		case 8:
			setBurst(1, data.burstSize);
			break;
		default:
			break;
		}
	}

	public final void addActionAt(int action, int tileX, int tileY) {
		actions |= action;
		switch (action) {
		case 2:
			walkTo(FishingScene.mapToWorldX(tileX, tileY), FishingScene.mapToWorldY(tileX, tileY));
			return;
		default:
			addAction(action);
			return;
		}
	}

	/**
	 * Dead (flag 8) or frozen (flag 128) objects skip actions. Follow mode also has bit 2 set, so
	 * the walk step runs after the follow step retargets the path.
	 */
	public final void updateActions(int dt) {
		if (!hasFlag(8) && !hasFlag(128)) {
			if (18 == (actions & 0x12)) {
				updateFollow(dt);
			}
			if (2 == (actions & 2)) {
				updateWalkPath(dt);
			}
			if (4 == (actions & 4)) {
				updateAi(dt);
			}
			if (8 == (actions & 8)) {
				updateBurst(dt);
			}
			if (32 == (actions & 0x20)) {
				updateTrap(dt);
			}
			return;
		}
	}

	public final void stopActions() {
		if (0 != (actions & 2)) {
			setState(data.getIdleState());
		}
		if (0 != (actions & 4)) {
			restartAi();
		}
	}

	/**
	 * Targets must be alive, player controlled, not flagged 512, and the scene must not be fading.
	 */
	public static final boolean isValidTarget(MapObject object) {
		if (null != object && !FishingScene.activeGame.isFadeActive()) {
			if (2 == object.controlMode && !object.hasFlag(8) && !object.hasFlag(512)) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final void startPathOnce() {
		startPath(false);
	}

	public final void startPath(boolean pingPong) {
		speed = data.speed;
		this.pingPong = pingPong;
		setState(data.getWalkState());
	}

	public final void walkTo(int x, int y) {
		setWalkPath(x, y, false);
	}

	/**
	 * With `andBack` the middle node is a stop node and a copy of the start follows, so the walker
	 * pauses at the point before returning.
	 */
	public final void setWalkPath(int x, int y, boolean andBack) {
		path = new int[andBack ? 3 : 2][5];
		path[0][0] = pos[0];
		path[0][1] = pos[1];
		path[0][2] = 0;
		path[0][3] = 1;
		path[1][0] = x;
		path[1][1] = y;
		path[1][2] = 0;
		path[1][3] = andBack ? 4 : 1;
		if (andBack) {
			System.arraycopy(path[0], 0, path[2], 0, path[0].length);
		}
		measurePath();
		setAngle(segmentAngleAt(0));
		startPathOnce();
	}

	public final void walkVia(int stopX, int stopY, int endX, int endY) {
		path = new int[3][5];
		path[0][0] = pos[0];
		path[0][1] = pos[1];
		path[0][2] = 0;
		path[0][3] = 1;
		path[1][0] = stopX;
		path[1][1] = stopY;
		path[1][2] = 0;
		path[1][3] = 4;
		path[2][0] = endX;
		path[2][1] = endY;
		path[2][2] = 0;
		path[2][3] = 1;
		measurePath();
		setAngle(segmentAngleAt(0));
		startPathOnce();
	}

	/**
	 * Missing path ends the walk action next frame; reaching the end reverses the path in
	 * ping-pong mode or drops it.
	 */
	public final void updateWalkPath(int dt) {
		if (null == path) {
			setState(data.getIdleState());
			actions &= ~2;
			return;
		}
		if (advancePath(dt)) {
			if (pingPong) {
				reversePath();
				return;
			}
			path = null;
			return;
		}
		setAngle(segmentAngleAt(pathPos));
		setState(isPathIdle() ? data.getIdleState() : data.getWalkState());
	}

	/**
	 * `startPathOnce` sets speed from the type, so the given speed is applied after it to override
	 * that.
	 */
	public final void startFollow(MapObject target, int speed, int aux) {
		path = new int[2][5];
		this.target = target;
		path[0][3] = 1;
		path[1][3] = 1;
		path[0][2] = 0;
		path[1][2] = 0;
		startPathOnce();
		this.speed = speed;
		this.aux = aux;
	}

	/**
	 * Both node positions are refreshed every frame, so the path always runs from here to the
	 * target, optionally offset by the target type's follow offset. A null path ends follow, takes
	 * the target's position and queues events 33 and 27.
	 */
	public final void updateFollow(int dt) {
		if (null == path) {
			setState(data.getIdleState());
			actions &= ~0x12;
			pos = target.pos;
			FishingScene.activeGame.queueEvent(0, -1, 33, aux, 0);
			if (null != target.link) {
				FishingScene.activeGame.queueEvent(0, target.link.id, 27, 0, 0);
			}
			return;
		}
		path[0][0] = pos[0];
		path[0][1] = pos[1];
		path[1][0] = target.pos[0];
		path[1][1] = target.pos[1];
		if (target.hasBehavior(14)) {
			path[1][0] += FishingScene.mapToWorldX(target.data.followOffsetX, target.data.followOffsetY);
			path[1][1] += FishingScene.mapToWorldY(target.data.followOffsetX, target.data.followOffsetY);
		}
		measurePath();
	}

	/**
	 * Picks the cover object nearest the midpoint between player and self, and requires at least
	 * one cover object. It then looks for the unclaimed point closest to the player that is
	 * farther than a scaled cover distance, within 327680 of this object, with a clear line to the
	 * player. The scale tries 1, 1/2, 1/4 and 1/8 in turn.
	 */
	public final int[] findCoverPoint() {
		FishingScene game = FishingScene.activeGame;
		MapObject player = game.player;
		int bestDistance = Integer.MAX_VALUE;
		int bestIndex = 0;
		int size = game.coverObjects.size();
		// midpoint between the player and this object
		GameEngine.addVector3(tmp2, player.pos, pos);
		GameEngine.divideVector2(tmp2, tmp2, GameEngine.toFixed(2));
		for (int i = 0; i < size; i++) {
			MapObject cover = (MapObject) game.coverObjects.elementAt(i);
			int distance;
			if ((distance = GameEngine.approxDistance(tmp2, cover.pos)) < bestDistance) {
				bestDistance = distance;
				bestIndex = i;
			}
		}
		MapObject cover = (MapObject) game.coverObjects.elementAt(bestIndex);
		int found = -1;
		for (int scale = 65536; found < 0 && scale > 4096; scale >>= 1) {
			int best = Integer.MAX_VALUE;
			int minDistance = GameEngine.fixedMul(scale, data.coverDistance);
			for (int i = 0; i < cover.points.length; i++) {
				int fromPlayer = GameEngine.approxDistance(player.pos, cover.points[i]);
				int fromSelf = GameEngine.approxDistance(pos, cover.points[i]);
				if (fromPlayer < best && fromPlayer > minDistance && fromSelf < 327680 && 0 == (cover.points[i][3] & 1)
						&& 0 == sweepTo(cover.points[i], player.pos, null, -1, 2048)) {
					best = fromPlayer;
					found = i;
				}
			}
		}
		if (found >= 0) {
			return cover.points[found];
		}
		return null;
	}

	/**
	 * The walk path is rebuilt from the current position every call, so each frame covers speed
	 * times dt toward the point.
	 */
	public final void moveToCover(int dt) {
		walkTo(coverPoint[0], coverPoint[1]);
		if (advancePath(dt)) {
			arriveAtCover();
			return;
		}
		setAngle(segmentAngleAt(pathPos));
	}

	public final void resetAi() {
		coverPoint = null;
		claimedPoint = null;
		aiStep = 0;
		burstInterval = 0;
	}

	/**
	 * Idle during states 7 and 9 and while `time` runs. Step 0 walks any preset path first, and
	 * step 2 claims a cover point when the player is in range, releasing the old claim. Step 3
	 * shoots when possible and returns to step 2 if the line to the player is blocked.
	 */
	public final void updateAi(int dt) {
		if (7 != currentState() && 9 != currentState() && time <= 0) {
			if (0 == aiStep) {
				if (null == path) {
					aiStep = 2;
					return;
				}
				aiStep++;
				startPathOnce();
				return;
			}
			if (1 == aiStep) {
				if (advancePath(dt)) {
					setState(1);
					aiStep++;
					return;
				}
				setAngle(segmentAngleAt(pathPos));
				return;
			}
			if (2 == aiStep) {
				if (distanceTo(FishingScene.activeGame.player) > FishingScene.shootRange) {
					return;
				}
				if (null == coverPoint) {
					coverPoint = findCoverPoint();
				}
				if (null != coverPoint) {
					if (null != claimedPoint) {
						claimedPoint[3] &= ~1;
					}
					claimedPoint = coverPoint;
					coverPoint[3] |= 1;
					MapObject player = FishingScene.activeGame.player;
					if (isValidTarget(player) && distanceTo(player) <= FishingScene.shootRange) {
						moveToCover(dt);
					} else {
						setState(1);
					}
					return;
				}
				return;
			}
			if (3 == aiStep) {
				if (canShootPlayer()) {
					shootPlayer();
					aiStep = 2;
					return;
				}
				if (0 != sweepTo(pos, FishingScene.activeGame.player.pos, null, -1, 2048)) {
					aiStep = 2;
				}
			}
			return;
		}
	}

	/**
	 * Shooting needs no burst interval set, line of sight and the player within shoot range.
	 */
	public final boolean canShootPlayer() {
		if (0 == burstInterval && FishingScene.activeGame.hasLineOfSight(this) && GameEngine.approxDistance(pos, FishingScene.activeGame.player.pos) < FishingScene.shootRange) {
			return true;
		}
		return false;
	}

	public final void arriveAtCover() {
		coverPoint = null;
		setState(1);
		aiStep = 3;
	}

	/**
	 * Sets 1500 ms on `time`, which pauses `updateAi` until it runs out.
	 */
	public final void shootPlayer() {
		faceTowards(FishingScene.activeGame.player.pos);
		fireAt(FishingScene.activeGame.player.pos, 0);
		time = 1500;
		FishingScene.activeGame.notifyShot(this);
	}

	public final void restartAi() {
		arriveAtCover();
	}

	/**
	 * Pushes away from the player with horizontal size 5242880 and vertical 5898240; only objects
	 * with physics behavior 20 actually move.
	 */
	public final void knockBack(int damage) {
		if (0 == GameEngine.randomInt(2)) {
			GameEngine.playSoundEffect(17);
		}
		changeHp(-damage, true);
		faceTowards(FishingScene.activeGame.player.pos);
		GameEngine.subVector3(tmp2, pos, FishingScene.activeGame.player.pos);
		GameEngine.scaleVector3(tmp2, tmp2, GameEngine.fixedDiv(5242880, GameEngine.approxLength(tmp2[0], tmp2[1])));
		tmp2[2] = 5898240;
		applyImpulse(tmp2);
	}

	/**
	 * Starting at the last index with a full timer makes the first update fire at once. Count 3
	 * with interval 2000 fires at 0, 250 and 500 ms, then waits 2000.
	 */
	public final void setBurst(int count, int interval) {
		burstCount = (byte) count;
		burstInterval = interval;
		burstIndex = burstCount - 1;
		burstTimer = burstInterval;
		aiStep = 0;
		auxPoint[0] = 0;
	}

	public final void updateBurst(int dt) {
		burstTimer += dt;
		int interval = burstIndex + 1 < burstCount ? 250 : burstInterval;
		boolean fire = burstTimer >= interval;
		if (fire) {
			burstTimer %= interval;
			burstIndex = (burstIndex + 1) % burstCount;
		}
		// Shots are skipped while walking a path; without a cover target the visible points are
		// rescanned before aiming.
		if (fire && 0 == (actions & 2)) {
			if (null == target) {
				findVisiblePoints();
			}
			int[] aim = chooseShotTarget();
			if (null == aim) {
				return;
			}
			fireAttack(0, aim, -1, GameEngine.randomInt(2 * data.spread) - data.spread);
			return;
		}
	}

	/**
	 * Uses the first cover object flagged 1024 and records which of its points have an unblocked
	 * line from here; objects with flag 16 keep the old mask.
	 */
	public final void findVisiblePoints() {
		FishingScene game = FishingScene.activeGame;
		target = null;
		for (int i = 0; i < game.coverObjects.size(); i++) {
			MapObject candidate = (MapObject) game.coverObjects.elementAt(i);
			if (candidate.hasFlag(1024)) {
				target = candidate;
				break;
			}
		}
		if (null == target) {
			return;
		}
		if (hasFlag(16)) {
			return;
		}
		visiblePoints = 0;
		for (int i = 0; i < target.points.length; i++) {
			int[] point = target.points[i];
			if (!game.isLineBlocked(pos, point, null, null, 1)) {
				visiblePoints |= 1 << i;
			}
		}
	}

	/**
	 * Flag 16 fires at a point 65536 ahead of the facing angle, fixed until `setBurst` clears it.
	 * Otherwise it picks the visible target point nearest the player, or null.
	 */
	public final int[] chooseShotTarget() {
		if (hasFlag(16)) {
			if (0 == auxPoint[0]) {
				GameEngine.computeOffset(angle, 65536);
				auxPoint[0] = pos[0] + GameEngine.offsetX;
				auxPoint[1] = pos[1] + GameEngine.offsetY;
				auxPoint[2] = 0;
			}
			return auxPoint;
		}
		FishingScene game = FishingScene.activeGame;
		MapObject player = game.player;
		if (null != player && null != target) {
			int[] best = null;
			for (int i = 0; i < target.points.length; i++) {
				int[] point = target.points[i];
				if (0 != (visiblePoints & 1 << i) && (null == best || GameEngine.approxDistance(player.pos, point) < GameEngine.approxDistance(player.pos, best))) {
					best = point;
				}
			}
			return best;
		}
		return null;
	}

	/**
	 * Trap sequence: first trigger starts a 700 ms delay; step 1 ends early if the player is
	 * within half the radius. Step 2 strikes only if the player is still inside, step 3 waits for
	 * the animation, and step -1 leaves it spent.
	 */
	public final void updateTrap(int dt) {
		if (null == FishingScene.activeGame.player) {
			return;
		}
		if (this == FishingScene.activeGame.player.link) {
			return;
		}
		if (!isTriggeredBy(FishingScene.activeGame.player) && 0 == aiStep) {
			return;
		}
		MapObject player = FishingScene.activeGame.player;
		switch (aiStep) {
		case 0:
			time = 700;
			aiStep = 1;
			return;
		case 1:
			if (0 != time && boxDistance(player) >= data.radius / 2) {
				break;
			}
			aiStep = 2;
			return;
		case 2:
			if (isTriggeredBy(FishingScene.activeGame.player)) {
				flags |= 0x100;
				pathStopped = true;
				time = getStateDuration(9);
				playState(9);
				GameEngine.playSoundEffect(14);
				player.changeHp(-data.damage, false);
				player.playState(8);
			}
			aiStep = 3;
			return;
		case 3:
			if (0 == time) {
				pathStopped = false;
				aiStep = -1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * `aux` is the signed opening rate per second and `counter` the open amount 0..1000, so rate
	 * 500 takes 2 s. A closing door waits while solid and overlapping something. On finishing, a
	 * door that took control returns it to the player and queues event 200.
	 */
	public final void updateDoor(int dt) {
		if (0 != aux && 0 != dt) {
			if (aux < 0) {
				if (0 != (flags & 2) && hasBehavior(1) && null != FishingScene.activeGame.findCollision(this, -1, 0)) {
					return;
				}
				flags &= ~2;
			} else if (aux > 0) {
				flags |= 2;
			}
			counter += aux * dt / 1000;
			MapObject player = FishingScene.activeGame.player;
			if (aux > 0 ? counter >= 1000 : counter <= 0) {
				counter = Math.min(1000, Math.max(0, counter));
				aux = 0;
				if (controlMode > 0) {
					player.controlMode = savedControlMode;
					player.setBehavior(3, savedCanInteract);
					FishingScene.activeGame.queueEvent(0, -1, 200, id, id);
				}
				controlMode = 0;
			}
			return;
		}
	}

	/**
	 * Fully open doors are not drawn. The two halves slide apart in opposite directions by the
	 * door offset times the open fraction, clipped to their combined closed rectangle, which is
	 * cached in `auxPoint` on first use.
	 */
	public final void drawDoor(Canvas2 canvas, byte pass) {
		if (pass != data.doorInfo[3]) {
			return;
		}
		if (1000 == counter) {
			return;
		}
		int[] doorInfo = data.doorInfo;
		short[][] doorFrames = GameEngine.getAnimation(doorInfo[2]);
		int dx = 0;
		int dy = 0;
		getProjected(tmp4, 1);
		if (0 != counter) {
			tmp5[0] = doorInfo[0] * counter / 1000;
			tmp5[1] = doorInfo[1] * counter / 1000;
			tmp5[2] = 0;
			dx = FishingScene.screenX(tmp5);
			dy = FishingScene.screenY(tmp5);
			if (auxPoint[0] == 0) {
				GameEngine.computeFrameRect(doorFrames[0][0], tmp4[0], tmp4[1], auxPoint, 0);
				GameEngine.computeFrameRect(doorFrames[0][1], tmp4[0], tmp4[1], rectA, 0);
				GameEngine.unionBounds(auxPoint, rectA);
			}
			GameEngine.getClipBounds(canvas, rectA);
			GameEngine.clipToBounds(canvas, auxPoint);
		}
		FishingScene.drawSprite(canvas, doorFrames[0][0], tmp4[0] + dx, tmp4[1] + dy);
		FishingScene.drawSprite(canvas, doorFrames[0][1], tmp4[0] - dx, tmp4[1] - dy);
		if (0 != counter) {
			GameEngine.setClipBounds(canvas, rectA);
		}
	}

	public final boolean onDoorMessage(int message, int value, int extra) {
		switch (message) {
		case 1:
			// Value 0 opens at rate 500 and any other value closes; a positive `extra` takes
			// control from the player until the door stops.
			aux = 0 == value ? 500 : -500;
			controlMode = (byte) extra;
			if (controlMode > 0) {
				MapObject player = FishingScene.activeGame.player;
				savedControlMode = player.controlMode;
				player.controlMode = 0;
				savedCanInteract = player.hasBehavior(3);
				player.setBehavior(3, false);
			}
			return true;
		default:
			return false;
		}
	}

	public final void initHazard() {
		if (!data.hasExtFlag(16)) {
			onHazardState(true);
		}
	}

	/**
	 * Without extended flag 16 the hazard hurts only in state 10. Each eligible object it touches
	 * is damaged once, gets flag 524288 and this id, and message 6 clears that flag after state
	 * 10's length.
	 */
	public final void updateHazard(int dt) {
		if (hasFlag(8)) {
			return;
		}
		if (!data.hasExtFlag(16)) {
			onHazardState(false);
			if (currentState() != 10) {
				return;
			}
		}
		if (-1 != data.effectId) {
			updateEffect(dt);
		}
		Vector objects = FishingScene.activeGame.objects;
		int size = objects.size();
		for (int i = 0; i < size; i++) {
			MapObject other = (MapObject) objects.elementAt(i);
			if (other.data.hasFlag(262144) && !other.hasFlag(8) && (!other.hasFlag(524288) || other.lastHitBy != id)
					&& isTriggeredBy(other)) {
				if (0 != data.damage) {
					GameEngine.playSoundEffect(14);
					other.changeHp(-data.damage, false);
					if (!other.hasFlag(8) && 0 != data.actionState) {
						other.playState(data.actionState);
					}
				}
				other.lastHitBy = id;
				other.flags |= 0x80000;
				FishingScene.activeGame.queueEvent(getStateDuration(10), other.id, 6, 524288, 0);
			}
		}
	}

	/**
	 * On entering state 1, unless flag 1024 is set, queues message 7 with extra 1 to play state 10
	 * after state 1's length; entering state 10 plays sound 22.
	 */
	public final void onHazardState(boolean force) {
		int state = currentState();
		if (!force && prevState == state) {
			return;
		}
		switch (state) {
		case 1:
			if (!hasFlag(1024)) {
				FishingScene.activeGame.queueEvent(getStateDuration(1), id, 7, 10, 1);
				return;
			}
			break;
		case 10:
			GameEngine.playSoundEffect(22);
			break;
		default:
			break;
		}
	}

	public final void updateEffect(int dt) {
		if (0 == (flags & 0x10000)) {
			attachEffect(dt, data.effectId);
		}
	}

	/**
	 * Reuses the effect sprite while it still belongs to this object, winding its position back by
	 * whole layer lengths before it would run past the end. Position 950 with length 1000 and dt
	 * 100 becomes -50.
	 */
	public final void attachEffect(int dt, int effectId) {
		RenderContext sprite = FishingScene.getSprite(effectHandle);
		if (null != sprite && this == sprite.source) {
			if (sprite.position + dt >= sprite.layer.length) {
				sprite.position -= (1 + dt / sprite.layer.length) * sprite.layer.length;
			}
			return;
		}
		effectHandle = FishingScene.allocateSprite(effectId, pos, this);
	}

	public final void addVelocity(int[] impulse) {
		GameEngine.addVector3(velocity, velocity, impulse);
	}

	/**
	 * On the ground and not rising, velocity is damped by a friction term; in the air a downward
	 * term is added. Position then moves by velocity scaled by `physics[0]` and dt, and hitting
	 * the ground zeroes vertical speed.
	 */
	public final void updatePhysics(int dt) {
		if (0 == dt) {
			return;
		}
		int scaled = GameEngine.fixedRatioSum(0, dt, 1000);
		int[] physics = data.physics;
		if (0 == pos[2] && velocity[2] <= 0) {
			// ground friction
			GameEngine.scaleVector3(tmp7, velocity, -GameEngine.fixedMul(GameEngine.fixedMul(physics[0], physics[1]), scaled));
			GameEngine.addVector3(velocity, velocity, tmp7);
		} else {
			velocity[2] += GameEngine.fixedMul(GameEngine.fixedMul(physics[0], -642252), scaled);
		}
		GameEngine.divideVector3(tmp7, velocity, physics[0] / dt * 1000);
		GameEngine.addVector3(pos, pos, tmp7);
		if (pos[2] < 0) {
			pos[2] = 0;
			velocity[2] = 0;
		}
	}

	public final void stopVelocity() {
		velocity[0] = 0;
		velocity[1] = 0;
		velocity[2] = 0;
	}

	public final boolean fireAt(int[] aimPoint, int spread) {
		return fireAttack(0, aimPoint, -1, spread);
	}

	/**
	 * Returns false while the cooldown flag 0x20000 is set; attack field 6 sets that cooldown and
	 * message 6 clears it. Spread is scaled by attack field 9 over 65536, and the muzzle offset
	 * depends on the facing.
	 */
	public final boolean fireAttack(int attack, int[] aimPoint, int targetId, int spread) {
		if (0 != (flags & 0x20000)) {
			return false;
		}
		int[] attackInfo = data.attacks[attack];
		faceTowards(aimPoint);
		playState(attackInfo[8]);
		GameEngine.copyVector(tmp4, pos);
		tmp4[2] = attackInfo[3];
		if (data.muzzleOffsets[attack].length > 0) {
			int[] offset = data.muzzleOffsets[attack][direction];
			tmp4[0] += FishingScene.mapToWorldX(offset[0], offset[1]);
			tmp4[1] += FishingScene.mapToWorldY(offset[0], offset[1]);
		}
		GameEngine.subVector3(tmp5, aimPoint, tmp4);
		int aim = GameEngine.vectorAngle(tmp5);
		FishingScene.activeGame.fireShot(attackInfo[1], tmp4, GameEngine.normalizeAngle(aim + spread * attackInfo[9] / 65536), GameEngine.approxDistance(tmp4, aimPoint), attackInfo[4], id, targetId, 0, attackInfo[2], attackInfo[10], 0);
		if (attackInfo[6] > 0) {
			flags |= 0x20000;
			FishingScene.activeGame.queueEvent(attackInfo[6], id, 6, 131072, 0);
		}
		if (attackInfo[5] >= 0 && !GameEngine.isSoundPlaying(attackInfo[5])) {
			GameEngine.playSoundEffect(attackInfo[5]);
		}
		return true;
	}

	/**
	 * Message 3 fires at the actor with the given id, first playing state 7 on it when mode is 1.
	 */
	public final boolean onAttackMessage(int message, int actorId, int mode) {
		if (3 == message) {
			MapObject actor = FishingScene.activeGame.findActor(actorId);
			if (null != actor) {
				if (1 == mode) {
					actor.playState(7);
				}
				fireAt(actor.pos, 0);
				return true;
			}
		}
		return false;
	}

	public final int[] getFirstAttack() {
		return data.attacks[0];
	}

	/**
	 * Swing motion: `step` is the target amplitude, defaulting to 65536. Without a rider `counter`
	 * eases toward it and the phase rate drops. `aux` is the phase, wrapping at twice `counter`,
	 * and `pathPos` follows a cosine between -counter/2 and counter/2.
	 */
	public final void updateSwing(int dt) {
		if (0 == step) {
			step = 65536;
		}
		int oldAngle = currentAngle();
		int rate = 65536;
		if (null == link) {
			if (counter < step) {
				counter = Math.min(step, counter + 52428 * dt / 1000);
			} else {
				if (counter > step) {
					counter = Math.max(step, counter - 52428 * dt / 1000);
				}
				rate = 43690;
			}
		}
		if (0 != counter) {
			aux += GameEngine.fixedMul(counter, rate) * dt / 1000;
			aux %= counter * 2;
			pathPos = GameEngine.fixedMul(GameEngine.cosFixed(GameEngine.fixedMul(205888, GameEngine.fixedDiv(aux, counter))), counter / 2);
		}
		getSwingPoint(auxPoint);
		// Once the ride is past its set-up steps, the rider is carried to the rope end and turned
		// with state 14 whenever the swing's facing flips.
		if (null != link && link.step > 2) {
			link.setPosition(auxPoint);
			int newAngle;
			if ((newAngle = currentAngle()) != oldAngle) {
				link.setAngle(newAngle);
				link.prevState = 0;
				link.setState(14);
			}
		}
	}

	/**
	 * Step 2 hands the rider to the swing, starts it at full amplitude from the path length and
	 * runs one update to place the rider. Step 3 holds the amplitude and lets DOWN jump off while
	 * swinging forward.
	 */
	public final void updateSwingRide(int dt) {
		switch (step) {
		case 1:
			step++;
			return;
		case 2:
			link.link = this;
			FishingScene.activeGame.queueEvent(0, -1, 32, id, data.speed);
			setState(14);
			setAngle(link.segmentAngleAt(0));
			step++;
			link.counter = link.pathLength;
			link.aux = link.counter;
			link.update(0);
			return;
		case 3:
			link.step = 65536;
			if (link.isSwingForward() && isActionPressed(GameCanvas.DOWN)) {
				FishingScene.activeGame.queueEvent(0, -1, 32, id, data.speed);
				step = 4;
				return;
			}
			break;
		case 4:
			step = 1000;
			break;
		default:
			break;
		}
	}

	public final boolean onSwingMessage(int message, int value, int extra) {
		if (27 == message) {
			FishingScene.activeGame.queueEvent(0, -1, 34, 0, 0);
			return true;
		}
		return false;
	}

	public final void drawRopeLine(Canvas2 canvas, byte pass) {
		if (pass != 4) {
			return;
		}
		// Nothing is drawn until `updateSwing` has computed a rope end.
		if (0 == auxPoint[0] && 0 == auxPoint[1]) {
			return;
		}
		getPivot(tmp4);
		tmp7[0] = FishingScene.screenX(tmp4);
		tmp7[1] = FishingScene.screenY(tmp4);
		tmp8[0] = FishingScene.screenX(auxPoint);
		tmp8[1] = FishingScene.screenY(auxPoint);
		canvas.color = data.ropeInfo[2];
		canvas.drawLine(tmp7[0], tmp7[1], tmp8[0], tmp8[1]);
		if (-1 != data.ropeInfo[3]) {
			FishingScene.drawSprite(canvas, data.ropeInfo[3], tmp8[0], tmp8[1]);
		}
	}

	/**
	 * During a ride the jump prompt shows only while swinging forward; otherwise the mount prompt
	 * is shown, inactive on step 2.
	 */
	public final void drawSwingPrompt(Canvas2 canvas) {
		if (null != link && step > 2) {
			if (link.isSwingForward()) {
				drawButton(canvas, 1, step <= 3);
				return;
			}
		} else {
			drawButton(canvas, 0, 2 != step);
		}
	}

	/**
	 * Pivot is the path midpoint lifted by `ropeInfo[1]`.
	 */
	public final void getPivot(int[] out) {
		getPointAtDistance(pathLength / 2, out);
		out[2] += data.ropeInfo[1];
	}

	/**
	 * Takes the path point `pathPos` away from the middle and places the rope end along
	 * pivot-to-point at length `ropeInfo[0]`.
	 */
	public final void getSwingPoint(int[] out) {
		getPivot(tmp2);
		getPointAtDistance(pathLength / 2 + pathPos, tmp3);
		GameEngine.subVector3(out, tmp3, tmp2);
		GameEngine.lerpVector3(out, tmp2, tmp3, 0, GameEngine.vectorLength3(out), data.ropeInfo[0]);
	}

	/**
	 * Adds the flip amount when exactly one holds: the phase is in its second half, or the path
	 * runs toward increasing x.
	 */
	public final int currentAngle() {
		int flip = ((aux > counter ? 1 : 0) ^ (path[0][0] < path[1][0] ? 1 : 0)) != 0 ? 205888 : 0;
		return pathAngle() + flip;
	}

	public final boolean isSwingForward() {
		if (pathPos > pathLength / 4 && aux > counter) {
			return true;
		}
		return false;
	}

	public MapObject() {
	}

	public MapObject(EntityData data, int id) {
		init(data, id);
	}

	/**
	 * Copies per-type defaults, then sets up each subsystem the behaviors ask for and starts their
	 * actions.
	 */
	public final void init(EntityData data, int id) {
		this.data = data;
		this.id = id;
		hp = this.data.getMaxHp();
		flags = this.data.flags;
		layer = this.data.layer;
		behaviors = this.data.behaviors;
		if (hasBehavior(0)) {
			resetAnimation();
		}
		if (hasBehavior(13)) {
			initHazard();
		}
		if (hasBehavior(7)) {
			addAction(1);
		}
		if (hasBehavior(10)) {
			addAction(4);
		}
		if (hasBehavior(8) && this.data.active) {
			addAction(2);
		}
		if (hasBehavior(21)) {
			addAction(8);
		}
		if (hasBehavior(22)) {
			addAction(32);
		}
	}

	public final boolean isActionPressed(int action) {
		return FishingScene.activeGame.isActionPressed(action);
	}

	public final boolean hasBehavior(int bit) {
		if (0 != (behaviors & 1 << bit)) {
			return true;
		}
		return false;
	}

	/**
	 * Enabling collision movement also syncs `prevPos`, so the first sweep does not cover motion
	 * made while it was off.
	 */
	public final void setBehavior(int bit, boolean enable) {
		if (enable) {
			behaviors |= data.behaviors & 1 << bit;
			if (bit == 2) {
				FishingScene.activeGame.logEvent((byte) 4);
				GameEngine.copyVector(prevPos, pos);
				return;
			}
		} else {
			behaviors &= ~(1 << bit);
		}
	}

	/**
	 * A mask of -1 matches anything; otherwise any shared bit in the instance or type flags
	 * matches.
	 */
	public final boolean hasFlag(int mask) {
		if (-1 == mask) {
			return true;
		}
		if (0 == (flags & mask) && !data.hasFlag(mask)) {
			return false;
		}
		return true;
	}

	/**
	 * Healing caps at max hp. Damage applies only with hp above 0, no flag 1 or 512, and not to
	 * the player side during a fade. Reaching 0 destroys the object, e.g. hp 20 and -8 leave 12.
	 * Returns whether hp changed.
	 */
	public final boolean changeHp(int amount, boolean react) {
		short oldHp = this.hp;
		if (amount >= 0) {
			this.hp = (short) Math.min(this.hp + amount, data.getMaxHp());
		} else if (this.hp > 0 && !hasFlag(1) && !hasFlag(512) && (!data.isPlayerSide() || !FishingScene.activeGame.isFadeActive())) {
			this.hp += amount;
			if (react && data.getHurtState() != currentState() && this.hp > 0) {
				playState(data.getHurtState());
			}
			if (data.isPlayerSide()) {
				FishingScene.activeGame.stats[4] += -amount;
			}
			if (this.hp <= 0) {
				int duration = getStateDuration(5);
				// With flag 4096 removal waits one death animation and no blink event is sent;
				// otherwise removal waits twice as long and blinking starts after one.
				destroy(hasFlag(4096) ? duration : 2 * duration, hasFlag(4096) ? -1 : duration);
			}
		}
		if (oldHp != this.hp) {
			return true;
		}
		return false;
	}

	public final void releaseGridSlot() {
		if (-1 != gridSlot) {
			FishingScene.activeGame.releaseSlot(gridSlot, false, 0, this);
			gridSlot = -1;
		}
	}

	/**
	 * Flag 4194304 pins the object; the path moves with it only when walking is the sole action.
	 */
	public final void translate(int dx, int dy) {
		if (hasFlag(4194304)) {
			return;
		}
		pos[0] += dx;
		pos[1] += dy;
		if (2 == actions && null != path) {
			for (int i = 0; i < path.length; i++) {
				path[i][0] += dx;
				path[i][1] += dy;
			}
		}
	}

	public final void triggerEffect() {
		if (12 == data.typeId) {
			FishingScene.activeGame.countPickUp(this);
		} else if (1 == data.typeId) {
			FishingScene.activeGame.startIdleTimer();
		} else if (16 == data.typeId) {
			FishingScene.activeGame.restartIdleTimer();
		} else if (21 == data.typeId && 0 == (FishingScene.activeGame.stats[9] & 1)) {
			FishingScene.activeGame.stats[9] |= 1;
			FishingScene.activeGame.showScreen(0, new Object[] {new Integer(18), new Integer(0)});
		}
		GameEngine.playSoundEffect(data.getTriggerSound());
	}

	public final void kill() {
		destroy(getStateDuration(5), -1);
	}

	/**
	 * Marks the object dead, clears its actions and slot and plays state 5. The blink message 2
	 * with period 100 is queued when `eventDelay` is not negative, then removal after `delay`.
	 */
	public final void destroy(int delay, int eventDelay) {
		GameEngine.playSoundEffect(data.getDeathSound());
		hp = 0;
		flags |= 8;
		flags |= 2;
		actions = 0;
		releaseGridSlot();
		setState(5);
		if (eventDelay >= 0) {
			FishingScene.activeGame.queueEvent(eventDelay, id, 2, 100, 0);
		}
		FishingScene.activeGame.queueEvent(delay, -1, 0, id, 0);
		FishingScene.activeGame.removeObject(this);
	}

	public final void applyImpulse(int[] impulse) {
		if (hasBehavior(20)) {
			addVelocity(impulse);
		}
	}

	/**
	 * Order matters: `prevPos` is saved first so `move` sweeps this frame's total motion, physics
	 * runs before `move`, and `prevState` is stored last so `updateFrames` next frame sees state
	 * changes.
	 */
	public final void update(int dt) {
		GameEngine.copyVector(prevPos, pos);
		time = Math.max(0, time - dt);
		if (overrideTime > 0) {
			overrideTime = Math.max(0, overrideTime - dt);
			if (0 == overrideTime) {
				playState(0);
			}
		}
		if (0 != blinkPeriod) {
			blinkTime += dt;
		}
		if (hasBehavior(3)) {
			updateInteraction(dt);
		}
		if (hasBehavior(7) || hasBehavior(8) || hasBehavior(10) || hasBehavior(22) || hasBehavior(21)) {
			updateActions(dt);
		}
		if (hasBehavior(20)) {
			updatePhysics(dt);
		}
		if (hasBehavior(2)) {
			move(dt);
		}
		if (hasBehavior(9)) {
			updateDoor(dt);
		}
		if (hasBehavior(13)) {
			updateHazard(dt);
		}
		if (hasBehavior(0)) {
			updateFrames(dt);
		}
		if (hasBehavior(17)) {
			updateEffect(dt);
		}
		if (hasBehavior(5)) {
			updateSwing(dt);
		}
		prevState = currentState();
		prevAngle = angle;
	}

	public final void draw(Canvas2 canvas, byte pass) {
		if (hasFlag(32)) {
			return;
		}
		// Hidden during even intervals: period 100 and blink time 250 give interval 2, so hidden.
		if (0 != blinkPeriod && 0 == blinkTime / blinkPeriod % 2) {
			return;
		}
		if (hasBehavior(0)) {
			drawBody(canvas, pass);
		}
		if (hasBehavior(3)) {
			drawInteraction(canvas, pass);
		}
		if (hasBehavior(9)) {
			drawDoor(canvas, pass);
		}
		if (hasBehavior(15)) {
			drawRideMarker(canvas, pass);
		}
		if (hasBehavior(5)) {
			drawRopeLine(canvas, pass);
		}
	}

	public final int currentState() {
		if (0 != overrideState) {
			return overrideState;
		}
		return currentState;
	}

	public final void changeState(int state, boolean clearOverride) {
		if (clearOverride) {
			playState(0);
		}
		setState(state);
	}

	/**
	 * Swaps the per-state flag bits from `EntityData.stateFlags` so `flags` reflects the base
	 * state.
	 */
	public final void setState(int state) {
		if (!stateLocked && state != currentState) {
			if (0 != currentState) {
				flags &= ~EntityData.stateFlags[currentState];
			}
			currentState = state;
			if (0 != currentState) {
				flags |= EntityData.stateFlags[currentState];
			}
			return;
		}
	}

	/**
	 * Override lasts at least 1 ms so it is cleared later; state 0 clears it. Replaying the
	 * current override zeroes `prevState`, restarting its animation.
	 */
	public final void playState(int state) {
		if (stateLocked) {
			return;
		}
		if (state != 0) {
			overrideTime = Math.max(1, getStateDuration(state));
		}
		if (state != this.overrideState) {
			if (0 != this.overrideState) {
				flags &= ~EntityData.stateFlags[this.overrideState];
			}
			this.overrideState = state;
			if (0 != this.overrideState) {
				flags |= EntityData.stateFlags[this.overrideState];
				return;
			}
		} else {
			prevState = 0;
		}
	}

	/**
	 * Shape 0 is a circle of `radius`; shapes 1 and 2 are boxes with half width `radius` and half
	 * height `halfHeight`.
	 */
	public final boolean intersectsRect(int[] rect) {
		if (!hasBehavior(1)) {
			return false;
		}
		switch (data.shape) {
		case 0:
			tmp0[0] = pos[0];
			tmp0[1] = pos[1];
			tmp0[2] = data.radius;
			return GameEngine.rectOverlapsCircle(rect, tmp0);
		case 1:
		case 2:
			rectA[0] = pos[0] - data.radius;
			rectA[2] = pos[0] + data.radius;
			rectA[1] = pos[1] - data.halfHeight;
			rectA[3] = pos[1] + data.halfHeight;
			return GameEngine.rectsOverlap(rectA, rect);
		default:
			return false;
		}
	}

	public final boolean overlapsCircle(int x, int y, int radius) {
		if (!hasBehavior(1)) {
			return false;
		}
		tmp1[0] = x;
		tmp1[1] = y;
		tmp1[2] = radius;
		switch (data.shape) {
		case 0:
			tmp0[0] = pos[0];
			tmp0[1] = pos[1];
			tmp0[2] = data.radius;
			return GameEngine.intersectsCircle(tmp0, tmp1);
		case 1:
		case 2:
			rectA[0] = pos[0] - data.radius;
			rectA[2] = pos[0] + data.radius;
			rectA[1] = pos[1] - data.halfHeight;
			rectA[3] = pos[1] + data.halfHeight;
			return GameEngine.rectOverlapsCircle(rectA, tmp1);
		default:
			return false;
		}
	}

	public final boolean overlaps(MapObject other) {
		if (null == other) {
			return false;
		}
		if (hasBehavior(1) && other.hasBehavior(1)) {
			// 0: both circles, 1: other is a box, 2: this is a box, 3: both boxes
			int shapes = 0;
			for (int i = 0; i < 2; i++) {
				MapObject object = 0 == i ? this : other;
				int[] circle = 0 == i ? tmp0 : tmp1;
				int[] rect = 0 == i ? rectA : rectB;
				switch (object.data.shape) {
				case 0:
					circle[0] = object.pos[0];
					circle[1] = object.pos[1];
					circle[2] = object.data.radius;
					break;
				case 1:
				case 2:
					rect[0] = object.pos[0] - object.data.radius;
					rect[2] = object.pos[0] + object.data.radius;
					rect[1] = object.pos[1] - object.data.halfHeight;
					rect[3] = object.pos[1] + object.data.halfHeight;
					shapes += 0 == i ? 2 : 1;
					break;
				default:
					break;
				}
			}
			switch (shapes) {
			case 0:
				return GameEngine.intersectsCircle(tmp0, tmp1);
			case 1:
				return GameEngine.rectOverlapsCircle(rectB, tmp0);
			case 2:
				return GameEngine.rectOverlapsCircle(rectA, tmp1);
			case 3:
				return GameEngine.rectsOverlap(rectA, rectB);
			default:
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns false for objects without collision or radius. The first test rejects segments whose
	 * endpoints are too far from the centre in total. Without output arrays any pass counts as a
	 * hit. If `from` starts inside, the hit is `from`.
	 */
	public final boolean intersectsSegment(int[] from, int[] to, int[] hitPoint, int[] normal) {
		if (!hasBehavior(1)) {
			return false;
		}
		if (0 == data.radius) {
			return false;
		}
		GameEngine.subVector2(tmp5, to, from);
		GameEngine.subVector2(tmp4, pos, from);
		GameEngine.subVector2(tmp6, pos, to);
		int fromSq = GameEngine.dotVector2(tmp4, tmp4);
		int toSq = GameEngine.dotVector2(tmp6, tmp6);
		int segmentSq = GameEngine.dotVector2(tmp5, tmp5);
		int radiusSq = GameEngine.fixedMul(data.radius, data.radius);
		if (fromSq + toSq - 2 * radiusSq > segmentSq) {
			return false;
		}
		if (null == normal && null == hitPoint) {
			return true;
		}
		if (segmentSq == 0) {
			return false;
		}
		if (fromSq < radiusSq) {
			GameEngine.copyVector(hitPoint, from);
			return true;
		}
		int projection;
		if ((projection = GameEngine.dotVector2(tmp4, tmp5)) < 0) {
			return false;
		}
		int inside;
		int along;
		// `along` is the projection minus the root of `inside`, on the scale where `segmentSq` is
		// the full segment; the hit point is interpolated on it and the normal runs from the
		// centre, divided by the radius.
		if ((inside = radiusSq - fromSq + GameEngine.fixedMul(projection, GameEngine.fixedDiv(projection, segmentSq))) > 0 && (along = projection - GameEngine.fixedSqrt(inside)) >= 0 && along <= segmentSq) {
			if (null != hitPoint) {
				GameEngine.lerpVector3(hitPoint, from, to, 0, segmentSq, along);
				if (null != normal) {
					GameEngine.subVector2(normal, hitPoint, pos);
					GameEngine.divideVector2(normal, normal, data.radius);
				}
			}
			return true;
		}
		return false;
	}
}
