/**
 * A body on the table: the cue ball (id 0), the object balls (ids 1 to 15), and above them the
 * pockets and cushions. Positions are Q14 table units (0x4000 is one unit, one pixel on screen)
 * with y negative; velocities are Q14 units per second. The bodies form a list through next, cue
 * ball first. The cushions hold the ball centres inside x 15.5..100.5 and -y 19.5..187.5.
 */
public final class Hero {
    static final int BALL = 1;
    static final int POCKET = 2;
    static final int CUSHION = 8;
    static final int RADIUS = 57344;
    static final int LEFT = 253952;
    static final int RIGHT = 1646592;
    static final int TOP = -319488;
    static final int BOTTOM = -3072000;
    /** Rolling friction, Q14 units per second per second. */
    static final int FRICTION = 90 << 14;
    /** Share of speed a cushion gives back, Q14. */
    static final int CUSHION_BOUNCE = 0x3000;
    /** Milliseconds of one integration step. */
    static final int STEP = 5;

    /** Moving balls counted by the last step. */
    static int activeCount;
    /** Head of the list the probe sweeps test against. */
    static Hero colliders;
    static Object walkCache;
    static Object runCache;
    static Object hitCache;
    static Object fallCache;
    static Object dodgeCache;
    static Object throwCache;
    static Object catchCache;
    static Object shadowCache;
    static Object effectCache;
    static Object trailCache;
    static Object iconCache;

    int id;
    int type;
    int x;
    int y;
    int[] velocity = new int[2];
    boolean removed;
    boolean inactive;
    boolean offTable;
    boolean moving;
    /** The pocket a potted ball went into. */
    Hero pottedPocket;
    /** 1 while this body is the subject of a probe sweep. */
    int mode;
    int state;
    /** Collision classes this body belongs to; balls are 0x400. */
    int classes;
    /** Capture radius of a pocket. */
    int radius;
    Dialog sprite;
    Hero probe;
    Hero next;
    Hero target;

    Hero(int id, int type, int x, int y) {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        classes = type == BALL ? 0x400 : 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Places a ball's sprite where the ball is on screen.
     */
    void update() {
        if (sprite != null && type == BALL) {
            sprite.setPosition(GameCanvas.screenX(x), GameCanvas.screenY(y));
        }
    }

    /**
     * Grows a Q14 error factor with a path length, by the factor again every 128 units: a shot
     * gets harder the longer its path.
     */
    static int growErrorByLength(int factor, int length) {
        return factor + (int) ((long) factor * length / (128L << 14));
    }

    /**
     * Puts every ball's sprite in place.
     */
    static void updateAll() {
        for (Hero hero = colliders; hero != null; hero = hero.next) {
            hero.update();
        }
    }

    /**
     * Moves the balls for ms milliseconds: rolling friction, ball-to-ball and cushion contacts, and
     * pockets. Each contact is reported through GameCanvas.logContact, a ball-to-ball contact once
     * from each side. Counts the balls still moving in activeCount.
     */
    static void step(int ms) {
        for (int time = 0; time < ms; time += STEP) {
            for (Hero ball = colliders; ball != null; ball = ball.next) {
                if (ball.type == BALL && !ball.inactive && ball.moving) {
                    ball.advance();
                }
            }
            for (Hero ball = colliders; ball != null; ball = ball.next) {
                if (ball.type != BALL || ball.inactive) {
                    continue;
                }
                for (Hero other = ball.next; other != null; other = other.next) {
                    if (other.type == BALL && !other.inactive) {
                        ball.collide(other);
                    }
                }
                ball.bounce();
            }
        }
        for (Hero ball = colliders; ball != null; ball = ball.next) {
            if (ball.moving) {
                activeCount++;
            }
        }
    }

    /**
     * One integration step: moves by the velocity and slows down by the friction.
     */
    private void advance() {
        x += (int) ((long) velocity[0] * STEP / 1000);
        y += (int) ((long) velocity[1] * STEP / 1000);
        int speed = FixedMath.vectorLength(velocity);
        int slowed = speed - FRICTION / (1000 / STEP);
        if (slowed <= 0) {
            FixedMath.setVector(velocity, 0, 0);
            moving = false;
        } else {
            velocity[0] = (int) ((long) velocity[0] * slowed / speed);
            velocity[1] = (int) ((long) velocity[1] * slowed / speed);
        }
    }

    /**
     * Resolves a contact between two balls that overlap and approach each other: equal masses
     * exchange the speed along the line between their centres.
     */
    private void collide(Hero other) {
        long dx = other.x - x;
        long dy = other.y - y;
        long distanceSquared = dx * dx + dy * dy;
        if (distanceSquared >= (long) 4 * RADIUS * RADIUS || distanceSquared == 0) {
            return;
        }
        double distance = Math.sqrt(distanceSquared);
        double nx = dx / distance;
        double ny = dy / distance;
        double approach = (velocity[0] - other.velocity[0]) * nx + (velocity[1] - other.velocity[1]) * ny;
        int push = (int) ((2 * RADIUS - distance) / 2) + 1;
        x -= (int) (nx * push);
        y -= (int) (ny * push);
        other.x += (int) (nx * push);
        other.y += (int) (ny * push);
        if (approach <= 0) {
            return;
        }
        velocity[0] -= (int) (approach * nx);
        velocity[1] -= (int) (approach * ny);
        other.velocity[0] += (int) (approach * nx);
        other.velocity[1] += (int) (approach * ny);
        moving = true;
        other.moving = true;
        GameCanvas.logContact(this, other);
        GameCanvas.logContact(other, this);
    }

    /**
     * Drops the ball into a pocket it reached, or turns it back from a cushion it reached outside
     * the pocket mouths.
     */
    private void bounce() {
        for (Hero pocket = colliders; pocket != null; pocket = pocket.next) {
            if (pocket.type == POCKET) {
                long dx = pocket.x - x;
                long dy = pocket.y - y;
                if (dx * dx + dy * dy < (long) pocket.radius * pocket.radius) {
                    pottedPocket = pocket;
                    inactive = true;
                    removed = true;
                    moving = false;
                    y = 0;
                    FixedMath.setVector(velocity, 0, 0);
                    GameCanvas.logContact(this, pocket);
                    return;
                }
                if (dx * dx + dy * dy < (long) (pocket.radius + RADIUS) * (pocket.radius + RADIUS)) {
                    return;
                }
            }
        }
        Hero cushion = null;
        if (x < LEFT && velocity[0] < 0 || x > RIGHT && velocity[0] > 0) {
            x = x < LEFT ? 2 * LEFT - x : 2 * RIGHT - x;
            velocity[0] = -(int) ((long) velocity[0] * CUSHION_BOUNCE >> 14);
            velocity[1] = (int) ((long) velocity[1] * CUSHION_BOUNCE >> 14);
            cushion = GameCanvas.cushions[x < (LEFT + RIGHT) / 2 ? 0 : 1];
        }
        if (y > TOP && velocity[1] > 0 || y < BOTTOM && velocity[1] < 0) {
            y = y > TOP ? 2 * TOP - y : 2 * BOTTOM - y;
            velocity[1] = -(int) ((long) velocity[1] * CUSHION_BOUNCE >> 14);
            velocity[0] = (int) ((long) velocity[0] * CUSHION_BOUNCE >> 14);
            cushion = GameCanvas.cushions[y > (TOP + BOTTOM) / 2 ? 2 : 3];
        }
        if (cushion != null) {
            GameCanvas.logContact(this, cushion);
        }
    }

    /**
     * Sweeps the probe whose mode is 1 along its velocity and returns how far it gets before it
     * touches a ball of a class in mask (or, with cushions set, a cushion): 0 to 1024, where 1024
     * means the whole way is free. The ball the probe belongs to is not an obstacle, and nothing
     * on the table moves.
     */
    static int testCollision(Hero list, int mask, boolean cushions, boolean balls, boolean pockets) {
        Hero owner = null;
        for (Hero hero = list; hero != null && owner == null; hero = hero.next) {
            if (hero.probe != null && hero.probe.mode == 1) {
                owner = hero;
            }
        }
        if (owner == null) {
            return 1024;
        }
        Hero probe = owner.probe;
        double vx = probe.velocity[0];
        double vy = probe.velocity[1];
        double best = 1.0;
        for (Hero hero = list; hero != null && balls; hero = hero.next) {
            if (hero == owner || hero.inactive || (hero.classes & mask) == 0) {
                continue;
            }
            double dx = probe.x - hero.x;
            double dy = probe.y - hero.y;
            double reach = 2.0 * RADIUS;
            double c = dx * dx + dy * dy - reach * reach;
            if (c < 0) {
                return 0;
            }
            double a = vx * vx + vy * vy;
            double b = 2 * (dx * vx + dy * vy);
            double discriminant = b * b - 4 * a * c;
            if (a > 0 && b < 0 && discriminant >= 0) {
                double t = (-b - Math.sqrt(discriminant)) / (2 * a);
                if (t < best) {
                    best = t;
                }
            }
        }
        if (cushions) {
            best = Math.min(best, wallTime(probe.x, vx, LEFT, RIGHT));
            best = Math.min(best, wallTime(probe.y, vy, BOTTOM, TOP));
        }
        return (int) (best * 1024);
    }

    private static double wallTime(int position, double speed, int low, int high) {
        if (speed > 0 && position + speed > high) {
            return (high - position) / speed;
        }
        if (speed < 0 && position + speed < low) {
            return (low - position) / speed;
        }
        return 1.0;
    }
}
