import javax.microedition.lcdui.Graphics;

/**
 * The actors of a level. Every sprite stores itself in GameCanvas.sprites at its slot; the
 * player, built with Sprite(), is slot 0 and id 0.
 *
 * <p>A record is little-endian words: 0 type, 1 id, 2 x, 3 y (pixels), 4 n, then n words: 5 sheet
 * (-1 none), 6 animation (a box's width), 7 layer (a box's height), 8 argument (-1 none), then
 * the words of its type. Positions are 8.8 fixed point.
 *
 * <p>Types:
 * <ul>
 * <li>1 player: a record only gives Sprite.player its start and sheet. Animations: 0..3 standing
 * and 6..9 walking by facing (0 up, 1 down, 2 left, 3 right), 10..13 striking, 4 and 5 the weapon
 * of stages 1 and 2, which GameCanvas draws itself.</li>
 * <li>2 actor, moved by scripts; script kind 3 makes one with the sheet the script names.</li>
 * <li>17 the boss of stage 10: word 9 health, words 10..12 the event, arg1 and arg2 that its
 * defeat fires (GameCanvas.handleEvent). It strikes while a script drives it (setBossActive).
 * params[0] is 45 once beaten.</li>
 * <li>24 enemy: word 9 health, word 10 kind (params[4]: 0 takes its turn, 2 or 6 comes from the
 * right, 3 or 4 never comes). params[0] is the state: 8 and 16 idle, 18 engaging, 2 winding up
 * and 3 striking, 10 dead, 0 picked by the coordinator to go straight for the player;
 * params[6] health of params[15]; params[27] leader -1 or follower 1; params[28] side;
 * params[30] frames in the state.</li>
 * <li>50 zone box: the argument is the zone id; the camera stays inside the box once event 239
 * selects it.</li>
 * <li>51 trigger box: words 9..11 the event, arg1 and arg2 it fires once the player enters.</li>
 * <li>52 checkpoint box: saves a checkpoint once the player enters.</li>
 * </ul>
 * Events (onEvent): 22 a script takes the sprite, 23 gives it back.
 */
public class Sprite {
    static final int ZONE = 50;
    static final int TRIGGER = 51;
    static final int CHECKPOINT = 52;
    static final int REACH = 20;
    public static Sprite player;
    public static FontSet[] sheets = new FontSet[90];
    public static int facing = 1;
    public static Sprite focused;
    public static Sprite lastAttacker;
    public static Sprite lastTarget;
    public static Sprite lastHit;
    public static int zoneCount;
    public static int[] zoneIds = new int[8];
    public static int[] zoneLeft = new int[8];
    public static int[] zoneTop = new int[8];
    public static int[] zoneRight = new int[8];
    public static int[] zoneBottom = new int[8];
    /** Hits the boss took since it last struck; the third makes it strike back at once. */
    public static int bossHits;
    /** Frames until the boss may strike again. */
    public static int bossTimer;
    /** 0 waiting, 1 fighting, 2 beaten. */
    public static int bossState;
    /** The boss's fight phase, 0..2 by the health it lost; each phase strikes sooner. */
    public static int phase;
    /** Saved and restored with the checkpoint; no rule of these levels moves them. */
    public static int phaseTimer;
    public static int phaseTarget;
    public static int phaseStep;
    public static int phaseCount;
    private static boolean bossActive;
    public int id;
    public int type;
    public int posX;
    public int posY;
    public int[] params = new int[31];
    public boolean hidden;
    public int stateFlags;
    public boolean onScreen;
    public boolean looping = true;
    public int animation = -1;
    public boolean targeted;
    public int sheetIndex;
    public FontSet sheet;
    public boolean settled = true;
    public boolean scripted;
    public int[] bounds;
    public int layer;
    public boolean busy;
    private int[] record;
    private int step;
    private int stepTime;
    private boolean animationDone;
    private boolean inPlay;
    private boolean controlled;
    private boolean fired;
    private int timer;
    private int action;
    private int homeX;
    private int homeY;

    /** The player: type 1 in slot 0, placed by a type-1 record or at 0, 0 with sheet 0. */
    public Sprite() {
        // The record is type 1, id 0, x 0, y 0, one word, sheet 0. Slot 0 keeps the branch below
        // from running for the player itself.
        this(new int[]{1, 0, 0, 0, 1, 0}, 0);
        player = this;
    }

    public Sprite(int[] entry, int slot) {
        type = entry[0];
        id = entry[1];
        record = entry;
        sheetIndex = word(entry, 5, -1);
        layer = word(entry, 7, 0);
        if (type == 1 && slot != 0) {
            // A player record: the player takes its start and sheet; this copy is never listed.
            player.record = entry;
            player.sheetIndex = sheetIndex;
            sheetIndex = -1;
        }
        GameCanvas.sprites[slot] = this;
        if (type == ZONE || type == TRIGGER || type == CHECKPOINT) {
            int x = entry[2] << 8;
            int y = entry[3] << 8;
            // Bounds are left, top, right, bottom in 8.8. Right and bottom are exclusive, as
            // update tests them with <.
            bounds = new int[]{x, y, x + (word(entry, 6, 0) << 8), y + (word(entry, 7, 0) << 8)};
            if (type == ZONE) {
                // zoneCount returns to 0 only through resetAll.
                zoneIds[zoneCount] = word(entry, 8, -1);
                zoneLeft[zoneCount] = bounds[0];
                zoneTop[zoneCount] = bounds[1];
                // A box from x 0 that is 300 pixels wide gives zoneRight 172 << 8.
                zoneRight[zoneCount] = bounds[2] - (128 << 8);
                zoneBottom[zoneCount] = bounds[3] - (116 << 8);
                zoneCount++;
            }
        }
        if (type == 17) {
            // A later type-17 record replaces this slot.
            GameCanvas.activeSpriteIds[0] = slot;
        }
        // reset comes last because it reads record and sheetIndex, set above.
        reset();
    }

    /** Word i of a record, sign-extended, or the default when the record is shorter. */
    private static int word(int[] entry, int i, int missing) {
        // The cast sign-extends the low 16 bits: 65535 reads as -1 and 100 as 100.
        return i < entry.length ? (short) entry[i] : missing;
    }

    public static void loadSheet(int i) {
        sheets[i] = GameCanvas.loadFontSet(38 + i, 1, false);
    }

    /** Clears what the last level left in the statics; the player stays. */
    public static void resetAll() {
        zoneCount = 0;
        focused = null;
        lastAttacker = null;
        lastTarget = null;
        lastHit = null;
        bossHits = 0;
        bossTimer = 0;
        bossState = 0;
        phase = 0;
        bossActive = false;
        facing = 1;
    }

    /** Drops the sheets and every sprite a level holds, when the game screen closes. */
    public static void release() {
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = null;
        }
        resetAll();
        player = null;
    }

    /** Clears the held keys, so that a key held through a script does not walk the player. */
    public static void resetControls() {
        GameCanvas.keysHeld = 0;
    }

    public static void setBossActive(boolean active) {
        bossActive = active;
    }

    /** Hands the sprites with that id another sheet, animation and looping (script op 103). */
    public static void changeSpriteSet(int spriteId, int sheetIndex, int animation, int looping) {
        // This covers the first gameVars[0] slots, and every sprite with that id changes.
        for (int i = 0; i < GameCanvas.gameVars[0]; i++) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite != null && sprite.id == spriteId) {
                sprite.sheetIndex = sheetIndex;
                // A sheet not yet loaded leaves sheet null, so the sprite paints nothing.
                sprite.sheet = sheets[sheetIndex];
                sprite.setAnimation(animation);
                sprite.looping = looping != 0;
            }
        }
    }

    /**
     * n above 0 queues sprite n in GameCanvas.pendingSpawns. 0 brings the first queued sprite
     * into play and says whether it did. -1, while the power is on, brings none and holds the
     * random spawn.
     */
    public static boolean trySpawn(int n) {
        short[] queue = GameCanvas.pendingSpawns;
        // -1 leaves the queue untouched.
        if (n < 0) {
            return true;
        }
        if (n > 0) {
            for (int i = 0; i < queue.length; i++) {
                // Slots at 0 or below are free. When the queue is full, n is dropped and false is
                // returned.
                if (queue[i] <= 0) {
                    queue[i] = (short) n;
                    return true;
                }
            }
            return false;
        }
        if (queue[0] <= 0) {
            return false;
        }
        int spawnId = queue[0];
        // The queue shifts left and the last slot is freed: {5, 7, 0} becomes {7, 0, -1}, and id 5
        // comes in.
        System.arraycopy(queue, 1, queue, 0, queue.length - 1);
        queue[queue.length - 1] = -1;
        for (int i = 0; i < GameCanvas.gameVars[0]; i++) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite != null && sprite.id == spawnId) {
                // Every sprite sharing the id is reset, so they come into play together.
                sprite.reset();
            }
        }
        return true;
    }

    /**
     * Now and then brings a beaten enemy back at its home, out of sight, while fewer enemies are
     * up than the coordinator lets strike.
     */
    public static void spawnRandom() {
        // Only a frame on which random(200) gives 0 goes further.
        if (GameCanvas.random(200) != 0) {
            return;
        }
        Sprite beaten = null;
        int up = 0;
        for (int i = 0; i < GameCanvas.gameVars[0]; i++) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite != null && sprite.type == 24) {
                if (sprite.inPlay && !sprite.isDead()) {
                    up++;
                } else if (!sprite.inPlay && sprite.isDead() && !intersects(GameCanvas.cullRect, sprite.homeBox())) {
                    beaten = sprite;
                }
            }
        }
        // At most one enemy returns per call.
        if (beaten != null && up < 3) {
            beaten.reset();
        }
    }

    public static void despawn(int spriteId) {
        for (int i = 0; i < GameCanvas.gameVars[0]; i++) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite != null && sprite.id == spriteId) {
                // The rest of the state stays as it is. reset, through trySpawn or spawnRandom,
                // brings the sprite back.
                sprite.inPlay = false;
            }
        }
    }

    /** Moves the player n pixels down the map each frame, the way the stream runs. */
    public static void applyCurrent(int n) {
        player.move(0, n);
    }

    public static boolean canUseItem() {
        return GameCanvas.gameVars[10] > 0;
    }

    /** Whether the sprite that GameCanvas draws above the player (gameVars[60]) exists. */
    public static boolean hasIcon() {
        return GameCanvas.sprites[GameCanvas.gameVars[60]] != null;
    }

    /** Rectangles as left, top, right, bottom. */
    public static boolean intersects(int[] a, int[] b) {
        // Edges are exclusive, so boxes that only touch do not intersect: a right edge of 10 and a
        // left edge of 10 give false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    private int[] homeBox() {
        // The box is 16 pixels wide and 24 tall, with its bottom at the home point.
        return new int[]{homeX - (8 << 8), homeY - (24 << 8), homeX + (8 << 8), homeY};
    }

    /** Puts the sprite back as its record placed it. */
    public void reset() {
        posX = homeX = record[2] << 8;
        posY = homeY = record[3] << 8;
        // The sheet is looked up again here, so one loaded after construction is picked up.
        sheet = sheetIndex >= 0 ? sheets[sheetIndex] : null;
        hidden = false;
        stateFlags = 0;
        inPlay = true;
        controlled = false;
        fired = false;
        timer = 0;
        busy = false;
        settled = true;
        looping = true;
        animation = -1;
        action = 0;
        params[0] = 0;
        if (type == 1) {
            facing = 1;
        } else if (type == 17 || type == 24) {
            // params[15] is the full health and params[6] the current health. Both default to 100
            // when the record is shorter.
            params[15] = params[6] = word(record, 9, 100);
            params[4] = word(record, 10, 0);
            if (type == 24) {
                // setState(8) has already chosen animation 0, so the standing animation and the
                // boss bar are skipped.
                setState(8);
                return;
            }
            GameCanvas.setBossBar(3, params[15], params[6]);
        }
        setAnimation(standing());
    }

    /** The player's standing animation for its facing; the record's for a sprite with a sheet. */
    private int standing() {
        return type == 1 ? facing : sheetIndex < 0 ? -1 : word(record, 6, 0);
    }

    public boolean isActive() {
        return inPlay;
    }

    public boolean isDead() {
        return type == 24 && params[0] == 10 || type == 17 && params[0] == 45;
    }

    public void setTimer(int frames) {
        timer = frames;
    }

    /** Higher for the enemy nearer the player. */
    public long priority() {
        // - binds tighter than >>, so the difference is shifted to pixels before squaring. 30 and
        // 40 pixels away gives 0x7fffffff - 2500.
        int dx = posX - player.posX >> 8;
        int dy = posY - player.posY >> 8;
        return 0x7fffffffL - (dx * dx + dy * dy);
    }

    /**
     * 0: the keys drive the player again. 2: as 0, standing. 3: the level is won and 4 failed: the
     * keys no longer drive it.
     */
    public void setAction(int newAction) {
        // Action 2 is stored as 0, so updatePlayer lets the keys in again.
        action = newAction == 2 ? 0 : newAction;
        busy = false;
        if (newAction == 2) {
            looping = true;
            setAnimation(facing);
        }
    }

    /** Script op 101: command 1 turns the player to facing arg; 2 turns the power off (arg 1) or on. */
    public void applyCommand(int command, int arg) {
        if (command == 1) {
            facing = arg;
            setAnimation(facing);
        } else if (command == 2) {
            // Arg 0 turns the power on; any other value turns it off.
            setPower(arg == 0);
        }
    }

    public void onEvent(int event, int arg1, int arg2) {
        if (event == 22 || event == 23) {
            controlled = event == 22;
        }
    }

    /** Back to the standing animation, after a script drove the sprite. */
    public void refresh() {
        setAnimation(standing());
    }

    public void setState(int state) {
        params[0] = state;
        params[30] = 0;
        // busy is true only while winding up or striking.
        busy = state == 2 || state == 3;
        // State 18 maps to animation 1, 2 to 2, 3 to 3 and 10 to 4. States 8, 16 and 0 map to 0.
        setAnimation(state == 18 ? 1 : state == 2 ? 2 : state == 3 ? 3 : state == 10 ? 4 : 0);
    }

    /** Starts an animation of the sheet; the one already running goes on. */
    public void setAnimation(int newAnimation) {
        // Calling this every frame with the same animation does not restart it.
        if (newAnimation != animation) {
            animation = newAnimation;
            step = 0;
            stepTime = 0;
            animationDone = false;
        }
    }

    public boolean isAnimationDone() {
        return animationDone;
    }

    /** Paints the current frame of the animation at a screen point. */
    public void paint(Graphics g, int x, int y, int flags, int offsetX, int offsetY) {
        if (sheet != null && animation >= 0 && animation < sheet.animations.length) {
            sheet.paintFrame(g, sheet.animations[animation][step * 2], x, y, flags, offsetX, offsetY);
        }
    }

    /** Steps the animation on one game frame. */
    private void animate() {
        if (sheet == null || animation < 0 || animation >= sheet.animations.length) {
            // With no sheet or animation, a non-looping animation counts as done at once, so a
            // strike still ends.
            animationDone = !looping;
            return;
        }
        short[] steps = sheet.animations[animation];
        // Durations count update calls. With duration 3 the step moves on the third call, and 0 or
        // 1 moves it every call.
        if (++stepTime >= steps[step * 2 + 1]) {
            stepTime = 0;
            if (step * 2 + 2 < steps.length) {
                step++;
            } else if (looping) {
                step = 0;
            } else {
                // A non-looping animation stays on its last step.
                animationDone = true;
            }
        }
    }

    /** Paints at the world position less the camera. Stages 1 and 2 draw the player themselves. */
    public void draw(Graphics g) {
        if (this == player && (GameCanvas.stage == 1 || GameCanvas.stage == 2)) {
            return;
        }
        // The camera is an offset in 8.8, added before the shift to pixels.
        paint(g, posX + GameCanvas.camX >> 8, posY + GameCanvas.camY >> 8, stateFlags, 0, 0);
    }

    public void update() {
        animate();
        if (!settled) {
            // A script moved the sprite: where it stands now is its home.
            homeX = posX;
            homeY = posY;
            settled = true;
        }
        if (GameCanvas.focusSprite == this) {
            GameCanvas.pendingFocus = this;
        }
        switch (type) {
            case 1:
                updatePlayer();
                return;
            case 17:
                updateBoss();
                return;
            case 24:
                updateEnemy();
                return;
            case TRIGGER:
            case CHECKPOINT:
                if (!fired && player.posX >= bounds[0] && player.posX < bounds[2] && player.posY >= bounds[1] && player.posY < bounds[3]) {
                    fired = true;
                    if (type == TRIGGER) {
                        GameCanvas.handleEvent(word(record, 9, 0), word(record, 10, -1), word(record, 11, -1));
                    } else {
                        // fired takes the save's result, so a failed save is tried again on a
                        // later frame while the player stays inside.
                        fired = GameCanvas.saveCheckpoint();
                    }
                }
                return;
            default:
                return;
        }
    }

    private void updatePlayer() {
        boolean[] flags = GameCanvas.flags;
        // The charge drains one unit every 4th frame, even when the keys do not drive the player:
        // 20 units last 80 frames.
        if (flags[0] && GameCanvas.frameCounter % 4 == 0 && --GameCanvas.gameVars[10] <= 0) {
            GameCanvas.gameVars[10] = 0;
            setPower(false);
        }
        if (GameCanvas.mode != 0 || !GameCanvas.isPlaying() || action != 0) {
            return;
        }
        int keys = flags[2] ? GameCanvas.keysDown : 0;
        // Turning the power on needs charge left; turning it off is always allowed.
        if ((keys & 0x1000) != 0 && (flags[0] || canUseItem())) {
            setPower(!flags[0]);
        }
        if (busy) {
            // The strike plays out, and then the player stands again.
            if (isAnimationDone()) {
                setAction(2);
            }
            return;
        }
        if ((keys & 0x40020) != 0) {
            strike();
            return;
        }
        int held = flags[2] ? GameCanvas.keysHeld : 0;
        int dx = 0;
        int dy = 0;
        // Vertical keys are checked first, so on a diagonal the facing ends horizontal.
        if ((held & 0x4004) != 0) {
            dy = -2;
            facing = 0;
        } else if ((held & 0x20100) != 0) {
            dy = 2;
            facing = 1;
        }
        if ((held & 0x8010) != 0) {
            dx = -2;
            facing = 2;
        } else if ((held & 0x10040) != 0) {
            dx = 2;
            facing = 3;
        }
        move(dx, dy);
        // Animations 4 and 5, the weapon, are left running so walking does not cut them.
        if (animation != 4 && animation != 5) {
            setAnimation(dx != 0 || dy != 0 ? 6 + facing : facing);
        }
    }

    /** Walks dx, dy pixels, each axis stopped where the feet would stand on a wall. */
    private void move(int dx, int dy) {
        // Each axis is tried on its own, x first, so the player slides along a wall.
        if (dx != 0 && canStand(posX + (dx << 8), posY)) {
            posX += dx << 8;
        }
        if (dy != 0 && canStand(posX, posY + (dy << 8))) {
            posY += dy << 8;
        }
    }

    /** Tile type 1 is a wall; outside the map (-1) too. The feet are 8 by 4 pixels. */
    private static boolean canStand(int x, int y) {
        for (int i = 0; i < 4; i++) {
            // Tests the corners at x - 4 and x + 3 and at y - 1 and y - 4 pixels. At x 100, the
            // columns are 96 and 103.
            int type = GameCanvas.getTileType(x + ((i & 1) == 0 ? -4 << 8 : 3 << 8), y - ((i & 2) == 0 ? 1 << 8 : 4 << 8));
            if (type == 1 || type == -1) {
                return false;
            }
        }
        return true;
    }

    private void setPower(boolean on) {
        GameCanvas.flags[0] = on;
        // Only turning the power on in stages 1 and 2 starts the weapon; turning it off leaves the
        // animation.
        if (on && (GameCanvas.stage == 1 || GameCanvas.stage == 2)) {
            // The weapon's charge: GameCanvas counts params[0] down while animation 4 runs.
            params[0] = 40;
            setAnimation(4);
        }
    }

    /** The player's strike hits every enemy, or the boss, within reach. */
    private void strike() {
        busy = true;
        setAnimation(10 + facing);
        // looping is set after setAnimation, which leaves it alone, so the strike runs once and
        // isAnimationDone ends busy.
        looping = false;
        for (int i = 0; i < GameCanvas.gameVars[0]; i++) {
            Sprite sprite = GameCanvas.sprites[i];
            if (sprite != null && (sprite.type == 24 || sprite.type == 17) && sprite.inPlay && !sprite.hidden && !sprite.isDead() && sprite.inReach()) {
                sprite.hit(25);
            }
        }
    }

    private boolean inReach() {
        int dx = posX - player.posX >> 8;
        int dy = posY - player.posY >> 8;
        // Reach is up to 19 pixels across and 15 up or down, so a sprite 20 pixels away is out of
        // reach.
        return dx > -REACH && dx < REACH && dy > -16 && dy < 16;
    }

    private void hit(int damage) {
        lastTarget = this;
        lastHit = this;
        focused = this;
        // For 4 frames the sprite hit does nothing else.
        timer = 4;
        params[6] -= damage;
        if (params[6] <= 0) {
            params[6] = 0;
            if (type == 24) {
                setState(10);
            } else {
                params[0] = 45;
                bossState = 2;
                GameCanvas.handleEvent(word(record, 10, 0), word(record, 11, -1), word(record, 12, -1));
            }
        } else if (type == 17) {
            // A full health of 100 gives phase 1 at 60 and phase 2 at 30. Health 0 takes the
            // branch above, so phase stays at most 2.
            phase = (params[15] - params[6]) * 3 / params[15];
            if (++bossHits >= 3) {
                bossHits = 0;
                // After the third hit the boss may strike on its next free frame.
                bossTimer = 0;
            }
        }
        // The bar shows the boss always, and enemies only outside stage 10.
        if (type == 17 || GameCanvas.stage != 10) {
            GameCanvas.setBossBar(type == 17 ? 3 : 1, params[15], params[6]);
        }
    }

    /** A strike that lands: the red bar drops, or in stages 1 and 2 the level fails. */
    private void land(int damage) {
        lastAttacker = this;
        if (GameCanvas.stage == 1 || GameCanvas.stage == 2) {
            GameCanvas.flags[12] = true;
        } else {
            GameCanvas.gameVars[9] -= damage;
        }
    }

    private void updateBoss() {
        if (params[0] == 45) {
            return;
        }
        // bossState follows bossActive every frame until the boss is beaten.
        bossState = bossActive ? 1 : 0;
        if (timer > 0) {
            timer--;
            return;
        }
        if (!bossActive || GameCanvas.mode != 0) {
            return;
        }
        if (bossTimer > 0) {
            bossTimer--;
        } else if (inReach()) {
            land(15);
            // The boss strikes again after 30, 22 or 14 frames in phases 0, 1 and 2.
            bossTimer = 30 - 8 * phase;
        }
    }

    private void updateEnemy() {
        if (!inPlay) {
            return;
        }
        if (params[0] == 10) {
            // The beaten enemy lies for 12 frames, then leaves play.
            if (++params[30] > 12) {
                inPlay = false;
            }
            return;
        }
        if (timer > 0) {
            timer--;
            return;
        }
        if (controlled || GameCanvas.mode != 0) {
            return;
        }
        // params[30] counts only the frames on which the enemy acts.
        params[30]++;
        int dx = player.posX - posX >> 8;
        int dy = player.posY - posY >> 8;
        switch (params[0]) {
            case 0:
                // Picked by the coordinator: straight at the player, then the strike.
                if (inReach()) {
                    setState(2);
                } else if (!scripted) {
                    step(dx, dy);
                }
                return;
            case 18:
                {
                    // The leader takes the side params[28] gives, the follower the other.
                    int side = params[28] == 0 == (params[27] == -1) ? -1 : 1;
                    // tx is 0 when the enemy stands 16 pixels to the player's side. A side of -1
                    // means the player's left.
                    int tx = dx + side * (REACH - 4);
                    if (!scripted) {
                        step(tx, dy);
                    }
                    // Within 2 pixels the leader strikes at once, and the follower strikes only
                    // after more than 20 frames.
                    if (tx > -3 && tx < 3 && dy > -3 && dy < 3 && (params[27] == -1 || params[30] > 20)) {
                        setState(2);
                    } else if (dx * dx + dy * dy > 160 * 160) {
                        setState(8);
                    }
                    return;
                }
            case 2:
                // The strike comes on the 7th frame of winding up.
                if (params[30] > 6) {
                    setState(3);
                }
                return;
            case 3:
                // Damage lands only on the strike's first frame, so once per strike. After 5
                // frames the enemy waits in state 16.
                if (params[30] == 1 && inReach()) {
                    land(10);
                }
                if (params[30] > 4) {
                    setState(16);
                }
                return;
            default:
                return;
        }
    }

    /** One pixel toward dx, dy on each axis. */
    private void step(int dx, int dy) {
        // Moves one pixel per axis by the sign of dx and dy.
        move(dx > 0 ? 1 : dx < 0 ? -1 : 0, dy > 0 ? 1 : dy < 0 ? -1 : 0);
    }

    /** Element 0 is the id. */
    public int[] saveState() {
        // The state is 14 header words followed by params.
        int[] state = new int[14 + params.length];
        state[0] = id;
        state[1] = posX;
        state[2] = posY;
        state[3] = (hidden ? 1 : 0) | (inPlay ? 2 : 0) | (fired ? 4 : 0) | (looping ? 8 : 0) | (busy ? 16 : 0);
        state[4] = stateFlags;
        state[5] = animation;
        state[6] = homeX;
        state[7] = homeY;
        state[8] = sheetIndex;
        state[9] = layer;
        state[10] = action;
        state[11] = timer;
        // facing is static and saved with every sprite, but only the player restores it.
        state[12] = facing;
        state[13] = controlled ? 1 : 0;
        System.arraycopy(params, 0, state, 14, params.length);
        return state;
    }

    public void loadState(int[] state) {
        posX = state[1];
        posY = state[2];
        hidden = (state[3] & 1) != 0;
        inPlay = (state[3] & 2) != 0;
        fired = (state[3] & 4) != 0;
        looping = (state[3] & 8) != 0;
        busy = (state[3] & 16) != 0;
        stateFlags = state[4];
        // step and stepTime are not saved. A different animation starts from its first step, while
        // the same one continues.
        setAnimation(state[5]);
        homeX = state[6];
        homeY = state[7];
        sheetIndex = state[8];
        // The sheet must already be loaded when the state is restored.
        sheet = sheetIndex >= 0 ? sheets[sheetIndex] : null;
        layer = state[9];
        action = state[10];
        timer = state[11];
        if (this == player) {
            facing = state[12];
        }
        controlled = state[13] != 0;
        System.arraycopy(state, 14, params, 0, params.length);
    }
}
