/*
 * Holds one entity definition decoded from a binary stream, plus two static tables indexed by
 * state id and shared by all instances. readRecord reads the type id, optionally copies a template
 * from FishingScene.activeGame.getTemplate, then reads maxHp, two flag words and a list of tagged
 * properties; readProperty decodes each payload and sets bit 1<<id in behaviors so checks such as
 * isSolid know which properties exist. The state getters swap generic state ids for alternates on
 * certain typeIds depending on the active game, and getLinkedState routes ids through them.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class EntityData {
    /**
     * Indexed by state id 0..33 and filled by loadTable.
     */
    public static int[] loopModes;
    public static int[] stateFlags;
    /**
     * -1 until readRecord runs.
     */
    public byte typeId = -1;
    /**
     * Bit sets tested by hasFlag and hasExtFlag.
     */
    public int flags;
    public int extFlags;
    public short maxHp;
    /**
     * Bit i set means property i was read, directly or through a template.
     */
    public int behaviors;
    /**
     * Each entry holds four ints from property 0; slot 2 is -1 when absent and slot 3 is
     * Integer.MAX_VALUE when read as 0.
     */
    public int[][] animations;
    public byte layer;
    public byte shape;
    public int radius;
    public int halfHeight;
    public int collisionMask;
    public int[] doorInfo;
    public int ignoreMask;
    public boolean slidesOnWalls;
    public int speed;
    public boolean active;
    public int blockMask = 0;
    public int[] anchor;
    public int[] ropeInfo;
    public int[][] attacks;
    public int[][][] muzzleOffsets;
    public int[] offset;
    public int[] dispenseInfo;
    public int coverDistance;
    public int damage;
    public int actionState;
    public short followOffsetX;
    public short followOffsetY;
    public boolean endsOnUse;
    public byte targetLevel;
    public int effectId;
    public byte button;
    public int[] physics;
    public int burstSize;
    public int spread;

    /**
     * Arrays are assigned by reference, so this record and the template share them; typeId, maxHp,
     * flags and extFlags are left alone because readRecord reads them afterwards.
     */
    public final void copyFrom(EntityData temp) {
        behaviors = temp.behaviors;
        animations = temp.animations;
        layer = temp.layer;
        shape = temp.shape;
        radius = temp.radius;
        halfHeight = temp.halfHeight;
        collisionMask = temp.collisionMask;
        ignoreMask = temp.ignoreMask;
        slidesOnWalls = temp.slidesOnWalls;
        speed = temp.speed;
        active = temp.active;
        blockMask = temp.blockMask;
        anchor = temp.anchor;
        ropeInfo = temp.ropeInfo;
        attacks = temp.attacks;
        muzzleOffsets = temp.muzzleOffsets;
        offset = temp.offset;
        doorInfo = temp.doorInfo;
        dispenseInfo = temp.dispenseInfo;
        damage = temp.damage;
        coverDistance = temp.coverDistance;
        damage = temp.damage;
        actionState = temp.actionState;
        followOffsetX = temp.followOffsetX;
        followOffsetY = temp.followOffsetY;
        endsOnUse = temp.endsOnUse;
        targetLevel = temp.targetLevel;
        effectId = temp.effectId;
        button = temp.button;
        physics = temp.physics;
        burstSize = temp.burstSize;
        spread = temp.spread;
    }

    public static final void loadTable(DataInputStream stream) throws IOException {
        // Both tables are reallocated on each call, dropping earlier entries; ids not listed in
        // the stream stay 0.
        loopModes = new int[34];
        stateFlags = new int[34];
        short count = stream.readShort();
        for (int idx = 0; idx < count; idx++) {
            int id = stream.readInt();
            int loopMode = stream.readInt();
            int stateFlag = stream.readInt();
            
            // Id 34 is one past the last index, so its entry is read to keep the stream aligned
            // and then dropped.
            if (34 == id) {
            	continue;
            }
            loopModes[id] = loopMode;
            stateFlags[id] = stateFlag;
        }
    }

    public final void readRecord(DataInputStream stream) throws IOException {
        typeId = (byte) stream.readInt();
        int templateId = stream.readInt();
        // A template id of -1 means none; otherwise template values come first so the properties
        // read below override them, and behaviors starts from the template's bits.
        if (-1 != templateId) {
            copyFrom(FishingScene.activeGame.getTemplate(templateId));
        }
        maxHp = stream.readShort();
        flags = stream.readInt();
        extFlags = stream.readInt();
        short propCount = stream.readShort();
        // Each property is an int id followed by a payload whose layout depends on the id.
        for (int idx = 0; idx < propCount; idx++) {
            int propId = stream.readInt();
            readProperty(stream, propId);
        }
    }

    public final void readProperty(DataInputStream stream, int id) throws IOException {
        switch (id) {
        case 0:
            layer = (byte) stream.readInt();
            // A short count, then per animation ints for slots 0, 1 and 3 and a short; when that
            // short is positive an int for slot 2 follows.
            animations = new int[stream.readShort()][];
            for (int idx = 0; idx < animations.length; idx++) {
                animations[idx] = new int[4];
                animations[idx][0] = stream.readInt();
                animations[idx][1] = stream.readInt();
                animations[idx][3] = stream.readInt();
                if (stream.readShort() > 0) {
                    animations[idx][2] = stream.readInt();
                } else {
                    animations[idx][2] = -1;
                }
                if (0 == animations[idx][3]) {
                    animations[idx][3] = Integer.MAX_VALUE;
                }
            }
            break;
        case 1:
            shape = (byte) stream.readInt();
            radius = stream.readInt();
            halfHeight = stream.readInt();
            // For shapes 0 and 1 the halfHeight just read is replaced by radius, so the third int
            // has no effect.
            switch(shape) {
                case 0:
                case 1:
                    halfHeight = radius;
                    break;
            }
            break;
        case 2:
            collisionMask = stream.readInt();
            ignoreMask = stream.readInt();
            slidesOnWalls = stream.readBoolean();
            break;
        case 4:
            anchor = new int[2];
            // Read as unsigned bytes, so both values are 0..255.
            anchor[0] = stream.readUnsignedByte();
            anchor[1] = stream.readUnsignedByte();
            break;
        case 5:
            ropeInfo = new int[4];
            ropeInfo[0] = stream.readInt();
            ropeInfo[1] = stream.readInt();
            ropeInfo[2] = stream.readInt();
            // The fourth value is a short, unlike the first three ints.
            ropeInfo[3] = stream.readShort();
            break;
        case 6:
            // Each attack is eleven ints followed by a short count of (x, y) int pairs, stored in
            // muzzleOffsets at the same index.
            attacks = new int[stream.readShort()][11];
            muzzleOffsets = new int[attacks.length][][];
            for (int idx = 0; idx < attacks.length; idx++) {
                for (int j = 0; j < 11; j++) {
                    attacks[idx][j] = stream.readInt();
                }
                muzzleOffsets[idx] = new int[stream.readShort()][2];
                for (int j = 0; j < muzzleOffsets[idx].length; j++) {
                    muzzleOffsets[idx][j][0] = stream.readInt();
                    muzzleOffsets[idx][j][1] = stream.readInt();
                }
            }
            break;
        case 7:
            offset = new int[2];
            for (int idx = 0; idx < 2; idx++) {
                offset[idx] = stream.readInt();
            }
            break;
        case 8:
            speed = stream.readInt();
            active = stream.readBoolean();
            blockMask = stream.readInt();
            break;
        case 9:
            doorInfo = new int[4];
            for (int idx = 0; idx < 4; idx++) {
                doorInfo[idx] = stream.readInt();
            }
            break;
        case 10:
            damage = stream.readInt();
            coverDistance = stream.readInt();
            break;
        case 11:
            dispenseInfo = new int[2];
            for (int idx = 0; idx < 2; idx++) {
                dispenseInfo[idx] = stream.readInt();
            }
            break;
        case 13:
            // damage, actionState and effectId are each written by several property ids, so
            // whichever is read last in a record decides the value.
            damage = stream.readInt();
            actionState = stream.readInt();
            effectId = stream.readInt();
            break;
        case 14:
            followOffsetX = stream.readShort();
            followOffsetY = stream.readShort();
            break;
        case 15:
            actionState = stream.readInt();
            break;
        case 16:
            actionState = stream.readInt();
            endsOnUse = stream.readBoolean();
            targetLevel = stream.readByte();
            effectId = stream.readInt();
            break;
        case 17:
            effectId = stream.readInt();
            break;
        case 18:
            actionState = stream.readInt();
            break;
        case 19:
            button = (byte) stream.readInt();
            break;
        case 20:
            physics = new int[2];
            for (int idx = 0; idx < 2; idx++) {
                physics[idx] = stream.readInt();
            }
            break;
        case 21:
            burstSize = stream.readInt();
            spread = stream.readInt();
            break;
        case 23:
            effectId = stream.readInt();
            break;
        case 22:
            damage = stream.readInt();
            break;
        }
        // Runs for every id, including ids with no case such as 3 and 12, which read no payload.
        // Ids 0..23 fit in the int; property 10 sets 0x400 and property 21 sets 0x200000, the bits
        // isSolid tests.
        behaviors |= 1 << id;
    }

    public final boolean isPlayerSide() {
        return hasFlag(0x800);
    }

    public final short getMaxHp() {
        if (isPlayerSide()) {
            // When flag 0x800 is set, maxHp is scaled by the game's factor 0 through
            // GameEngine.fixedMul and narrowed back to short; otherwise the stored value is
            // returned.
            return (short)GameEngine.fixedMul(maxHp, FishingScene.activeGame.getScaleFactor(0));
        }
        return maxHp;
    }

    public final int getIdleState() {
        // Only typeId 2 has an alternate, chosen by canActNow; every other type uses state 1.
        if (2 == typeId) {
            if (FishingScene.activeGame.canActNow()) {
                return 2;
            } else {
                return 1;
            }
        }
        return 1;
    }

    public final int getWalkState() {
        if (2 == typeId) {
            if (FishingScene.activeGame.canActNow()) {
                return 4;
            } else {
                return 3;
            }
        } else if (16 == typeId) {
            // typeId 16 chooses its walk state by hasValidTrail instead of canActNow.
            if (FishingScene.activeGame.hasValidTrail()) {
                return 15;
            } else {
                return 3;
            }
        }
        return 3;
    }

    public final int getActionState() {
        if (2 == typeId) {
            if (FishingScene.activeGame.canActNow()) {
                return 18;
            } else {
                return 12;
            }
        }
        return 12;
    }

    public final int getHurtState() {
        if (2 == typeId) {
            if (FishingScene.activeGame.canActNow()) {
                return 0x1D;
            } else {
                return 8;
            }
        }
        return 8;
    }

    public final int getLinkedState(int id) {
        // Only ids 1, 12, 8 and 3 are remapped; for example typeId 2 while canActNow is true turns
        // 3 into 4 and 8 into 0x1D. Any other id comes back unchanged.
        switch(id) {
        case 1:
            return getIdleState();
        case 12:
            return getActionState();
        case 8:
            return getHurtState();
        case 3:
            return getWalkState();
        }
        return id;
    }

    public final boolean isSolid() {
        // True when property 10 was read, or property 21 was read and flag 0x10 is clear.
        if ((0 != (behaviors & 0x400)) || ((0 != (behaviors & 0x200000)) && !hasFlag(0x10))) {
            return true;
        } else {
            return false;
        }
    }

    public final int getTriggerSound() {
        // Solid entities take sound 8 whatever their type; -1 means no sound.
        if (isSolid()) {
            return 8;
        } else {
            switch (typeId) {
            case 33:
            case 16:
            case 1:
                return 19;
            case 2:
                return 14;
            }
        }
        return -1;
    }

    public final int getDeathSound() {
        switch (typeId) {
        case 59:
        case 6:
        case 5:
        case 67:
            return 8;
        case 34:
        case 22:
        case 21:
        case 12:
            return 9;
        }
        return -1;
    }

    public final boolean hasFlag(int id) {
        // -1 acts as a wildcard that always matches; otherwise a mask of several bits matches when
        // any one of them is set.
        if (-1 == id) {
            return true;
        }

        if (0 != (flags & id)) {
            return true;
        }

        return false;
    }

    public final boolean hasExtFlag(int id) {
        // Same rule as hasFlag, applied to extFlags.
        if (-1 == id) {
            return true;
        }
        
        if (0 != (extFlags & id)) {
            return true;
        }

        return false;
    }
}
