import java.io.DataInputStream;
import java.io.IOException;

public final class EntityData {
    public static int[] minValues;
    public static int[] stateFlags;
    public byte typeId = -1;
    public int flags;
    public int extFlags;
    public short weight;
    public int presentMask;
    public int[][] entries;
    public byte mode;
    public byte subType;
    public int radius;
    public int value;
    public int posX;
    public int[] range;
    public int posY;
    public boolean enabled;
    public int speed;
    public boolean active;
    public int delay = 0;
    public int[] anchor;
    public int[] bounds;
    public int[][] frames;
    public int[][][] frameHitboxes;
    public int[] offset;
    public int[] scale;
    public int startTime;
    public int count;
    public int duration;
    public short minDist;
    public short maxDist;
    public boolean flipped;
    public byte priority;
    public int extra;
    public byte group;
    public int[] target;
    public int spawnX;
    public int spawnY;

    public final void copyFrom(EntityData temp) {
        presentMask = temp.presentMask;
        entries = temp.entries;
        mode = temp.mode;
        subType = temp.subType;
        radius = temp.radius;
        value = temp.value;
        posX = temp.posX;
        posY = temp.posY;
        enabled = temp.enabled;
        speed = temp.speed;
        active = temp.active;
        delay = temp.delay;
        anchor = temp.anchor;
        bounds = temp.bounds;
        frames = temp.frames;
        frameHitboxes = temp.frameHitboxes;
        offset = temp.offset;
        range = temp.range;
        scale = temp.scale;
        count = temp.count;
        startTime = temp.startTime;
        count = temp.count;
        duration = temp.duration;
        minDist = temp.minDist;
        maxDist = temp.maxDist;
        flipped = temp.flipped;
        priority = temp.priority;
        extra = temp.extra;
        group = temp.group;
        target = temp.target;
        spawnX = temp.spawnX;
        spawnY = temp.spawnY;
    }

    public static final void loadTable(DataInputStream stream) throws IOException {
        minValues = new int[34];
        stateFlags = new int[34];
        short count = stream.readShort();
        for (int idx = 0; idx < count; idx++) {
            int id = stream.readInt();
            int min = stream.readInt();
            int max = stream.readInt();
            
            if (34 == id) {
            	continue;
            }
            minValues[id] = min;
            stateFlags[id] = max;
        }
    }

    public final void readRecord(DataInputStream stream) throws IOException {
        typeId = (byte) stream.readInt();
        int templateId = stream.readInt();
        if (-1 != templateId) {
            copyFrom(FishingScene.activeGame.getTemplate(templateId));
        }
        weight = stream.readShort();
        flags = stream.readInt();
        extFlags = stream.readInt();
        short propCount = stream.readShort();
        for (int idx = 0; idx < propCount; idx++) {
            int propId = stream.readInt();
            readProperty(stream, propId);
        }
    }

    public final void readProperty(DataInputStream stream, int id) throws IOException {
        switch (id) {
        case 0:
            mode = (byte) stream.readInt();
            entries = new int[stream.readShort()][];
            for (int idx = 0; idx < entries.length; idx++) {
                entries[idx] = new int[4];
                entries[idx][0] = stream.readInt();
                entries[idx][1] = stream.readInt();
                entries[idx][3] = stream.readInt();
                if (stream.readShort() > 0) {
                    entries[idx][2] = stream.readInt();
                } else {
                    entries[idx][2] = -1;
                }
                if (0 == entries[idx][3]) {
                    entries[idx][3] = Integer.MAX_VALUE;
                }
            }
            break;
        case 1:
            subType = (byte) stream.readInt();
            radius = stream.readInt();
            value = stream.readInt();
            switch(subType) {
                case 0:
                case 1:
                    value = radius;
                    break;
            }
            break;
        case 2:
            posX = stream.readInt();
            posY = stream.readInt();
            enabled = stream.readBoolean();
            break;
        case 4:
            anchor = new int[2];
            anchor[0] = stream.readUnsignedByte();
            anchor[1] = stream.readUnsignedByte();
            break;
        case 5:
            bounds = new int[4];
            bounds[0] = stream.readInt();
            bounds[1] = stream.readInt();
            bounds[2] = stream.readInt();
            bounds[3] = stream.readShort();
            break;
        case 6:
            frames = new int[stream.readShort()][11];
            frameHitboxes = new int[frames.length][][];
            for (int idx = 0; idx < frames.length; idx++) {
                for (int j = 0; j < 11; j++) {
                    frames[idx][j] = stream.readInt();
                }
                frameHitboxes[idx] = new int[stream.readShort()][2];
                for (int j = 0; j < frameHitboxes[idx].length; j++) {
                    frameHitboxes[idx][j][0] = stream.readInt();
                    frameHitboxes[idx][j][1] = stream.readInt();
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
            delay = stream.readInt();
            break;
        case 9:
            range = new int[4];
            for (int idx = 0; idx < 4; idx++) {
                range[idx] = stream.readInt();
            }
            break;
        case 10:
            count = stream.readInt();
            startTime = stream.readInt();
            break;
        case 11:
            scale = new int[2];
            for (int idx = 0; idx < 2; idx++) {
                scale[idx] = stream.readInt();
            }
            break;
        case 13:
            count = stream.readInt();
            duration = stream.readInt();
            extra = stream.readInt();
            break;
        case 14:
            minDist = stream.readShort();
            maxDist = stream.readShort();
            break;
        case 15:
            duration = stream.readInt();
            break;
        case 16:
            duration = stream.readInt();
            flipped = stream.readBoolean();
            priority = stream.readByte();
            extra = stream.readInt();
            break;
        case 17:
            extra = stream.readInt();
            break;
        case 18:
            duration = stream.readInt();
            break;
        case 19:
            group = (byte) stream.readInt();
            break;
        case 20:
            target = new int[2];
            for (int idx = 0; idx < 2; idx++) {
                target[idx] = stream.readInt();
            }
            break;
        case 21:
            spawnX = stream.readInt();
            spawnY = stream.readInt();
            break;
        case 23:
            extra = stream.readInt();
            break;
        case 22:
            count = stream.readInt();
            break;
        }
        presentMask |= 1 << id;
    }

    public final boolean isHidden() {
        return hasFlag(0x800);
    }

    public final short getWeight() {
        if (isHidden()) {
            return (short)GameEngine.fixedMul(weight, FishingScene.activeGame.getScaleFactor(0));
        }
        return weight;
    }

    public final int getHitCount() {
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
            if (FishingScene.activeGame.hasValidTrail()) {
                return 15;
            } else {
                return 3;
            }
        }
        return 3;
    }

    public final int getAttackRange() {
        if (2 == typeId) {
            if (FishingScene.activeGame.canActNow()) {
                return 18;
            } else {
                return 12;
            }
        }
        return 12;
    }

    public final int getSpriteSize() {
        if (2 == typeId) {
            if (FishingScene.activeGame.canActNow()) {
                return 0x1D;
            } else {
                return 8;
            }
        }
        return 8;
    }

    public final int mapProperty(int id) {
        switch(id) {
        case 1:
            return getHitCount();
        case 12:
            return getAttackRange();
        case 8:
            return getSpriteSize();
        case 3:
            return getWalkState();
        }
        return id;
    }

    public final boolean isSolid() {
        if ((0 != (presentMask & 0x400)) || ((0 != (presentMask & 0x200000)) && !hasFlag(0x10))) {
            return true;
        } else {
            return false;
        }
    }

    public final int getCollisionType() {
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

    public final int getFrameGroup() {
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
        if (-1 == id) {
            return true;
        }

        if (0 != (flags & id)) {
            return true;
        }

        return false;
    }

    public final boolean hasExtFlag(int id) {
        if (-1 == id) {
            return true;
        }
        
        if (0 != (extFlags & id)) {
            return true;
        }

        return false;
    }
}
