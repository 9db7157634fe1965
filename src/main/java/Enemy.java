import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor
{
    // =====================================================================
    // 公开静态字段
    // =====================================================================
    public static int bonusCount = 0;
    public static int grabPressCount;
    public static boolean grabPending = false;
    private static boolean fireHitReady = true;

    private int savedRangeMax;
    public static boolean respawnedOffscreen = false;
    public static boolean paused3 = false;
    public static boolean debugMode = false;

    // 配置表 — 分别按难度等级 (0-2) 对应
    public static final int[] guardHealth = { 300, 400, 500 };
    public static final int[] bruteHealth = { 150, 200, 250 };
    public static final int[] grenadierHealth = { 100, 140, 200 };
    public static final int[] hitDamage = { 50, 40, 30 };
    public static final int[] heavyHitDamage = { 80, 60, 40 };
    public static final int[] lowHealthBlockChance = { 20, 30, 30 };
    public static final int[] blockChance = { 10, 20, 30 };
    private boolean leaving = false;
    private int riseBoostTicks = 10;
    public static int companionMode = 0;

    // ── 常量 ──
    static final int[] healthPickup = { 40, 30, 20 };
    public static Enemy beastRider = null;
    private boolean hurt = false;
    public static int liftTicks = 0;
    public static boolean companionFreed = false;

    static int cursorY = 28;
    static int cursorWidth = 40;
    static int cursorHeight = 32;
    static int blinkFrame = 1;
    public static boolean testing = false;
    public static boolean halted = false;
    public static int globalFrame = 0;

    // chooseAttack() code 0..7
    private int attackChoice = 0;
    // -98: not saved at a checkpoint
    private int saveTag = 0;
    private int attackPower = 0;
    private int waypointX = 0;
    private int waypointY = 0;
    private boolean altStates = false;
    private int counterAttack = 0;
    private int grabIndex = 0;

    // =====================================================================
    // 构造函数
    // =====================================================================

    public Enemy()
    {
    }

    /**
     * Picks an attack code from the player's offset: 6 when the boxes overlap, 7 when the player
     * is just above, then 5, 4, 2 or 1 by distance, and 0 for no attack. The order matters because
     * the overlap and above checks run before the state, wall and facing filters.
     */
    private int chooseAttack()
    {
        int dx = GameEngine.player.posX - posX;
        int dy = GameEngine.player.posY - posY;
        // Overlap wins over every filter below, so a touching player gets code 6 even while in
        // state 4, 146 or 5, or behind a wall.
        if (Actor.intersects(GameEngine.player.bounds, bounds))
        {
            return 6;
        }
        // The player is 30 to 60 px above, and at most 20 px to the side this enemy faces (0..20
        // to the right when facingLeft is false).
        if (dy <= -30 && dy >= -60)
        {
            int minX = facingLeft ? -20 : 0;
            int maxX = facingLeft ? 0 : 20;
            if (dx >= minX && dx <= maxX)
            {
                return 7;
            }
        }
        // 玩家处于状态 4/146/5 时不攻击
        if (GameEngine.player.state == 4 || GameEngine.player.state == 146 || GameEngine.player.state == 5)
        {
            return 0;
        }

        // 中间有墙壁时不攻击
        if (attackChoice != 0 && hasWallBetween(GameEngine.player))
        {
            return 0;
        }
        // 纵向距离须在 -50 到 144 之间
        if (dy < -50 || dy > 144)
        {
            return 0;
        }
        // 没有面向玩家则不攻击
        if (facingLeft != (dx <= 0))
        {
            return 0;
        }
        // From here dx and dy are absolute distances. The signed range check above must run before
        // this line.
        dx = dx < 0 ? -dx : dx;
        dy = dy < 0 ? -dy : dy;
        // Within 15 px vertically, 70 px or less gives code 5. Farther than that, code 4 is used
        // only in mode 3. Otherwise the horizontal bands below apply, for example dx 100 gives 2
        // and dx 150 gives 1.
        if (dy <= 15)
        {
            if (dx <= 70)
            {
                return 5;
            }
            if (mode == 3)
            {
                return 4;
            }
        }
        if (dx <= 120)
        {
            return 2;
        }
        if (dx <= 180)
        {
            return 1;
        }
        // 否则, 不攻击
        return 0;
    }

    /**
     * 尝试发起攻击
     *
     * @return 是否成功发起攻击
     */
    private boolean tryAttack(Enemy target)
    {
        // The wall test comes first, so a blocked target never turns this enemy or changes its
        // mode.
        if (hasWallBetween(target))
        {
            return false;
        }
        if (paused3 && debugMode)
        {
            return false;
        }
        // 如果玩家处于不可攻击状态, 不攻击
        if (GameEngine.player.state == 0x04
                || GameEngine.player.state == 0x92
                || GameEngine.player.state == 0x05)
        {
            return false;
        }
        if (!isOnScreen())
        {
            return false;
        }
        // 获取目标距离
        int dist = Math.abs(posX - target.posX);
        // 如果目标处于攻击范围内且距离小于180, 或正在碰撞: 进入攻击模式
        if ((inAttackZone(target) && dist < 0xb4)
                || Actor.intersects(target.bounds, bounds))
        {
            // Mode must be 0 to start an attack, and it becomes 1 below. Because of that, a second
            // call while engaged returns false until the mode is reset.
            if (mode != 0)
            {
                return false;
            }
            // 未面向玩家时转身
            if (!isFacingTo(GameEngine.player))
            {
                facingLeft = !facingLeft;
            }
            if (debugMode)
            {
                paused3 = false;
                GameEngine.cueSound(13);
                GameEngine.hintTimer = 0;
            }
            mode = 1;
            if (behavior == 11)
            {
                // For type 11, states 38 and up form a separate set, so the attack state is 39
                // there and 5 otherwise.
                if (state >= 38)
                {
                    setState(39);
                }
                else
                {
                    setState(5);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 与玩家攻击判定框重叠时通知玩家并切换到状态 16
     */
    private boolean tryBlock()
    {

        // A box whose left and right edges are equal is treated as having no active player hit
        // box.
        if (GameEngine.player.altBounds[0] == GameEngine.player.altBounds[2])
        {
            return false;
        }
        if (Actor.intersects(bounds, GameEngine.player.altBounds))
        {
            if (!Actor.isUseAllowed())
            {
                return false;
            }
            if (state >= 38)
            {
                return false;
            }

            // The player is notified before this enemy switches to 16. The setState guard keeps an
            // enemy already in 16 from restarting it.
            GameEngine.player.handleEvent(17, 0, 0, this);

            if (state != 16)
            {
                setState(16);
            }
        }

        return false;
    }

    /**
     * 受击处理
     */
    private boolean handleHit()
    {
        // speedLimit acts as remaining health here. Each hit subtracts a cost, and 0 or below
        // takes the defeat branch.
        if (!Actor.isUseAllowed())
        {
            return false;
        }
        if (GameEngine.player.altBounds[0] == GameEngine.player.altBounds[2])
        {
            return false;
        }
        if (Actor.intersects(bounds, GameEngine.player.altBounds))
        {
            // Player states 0x4f, 0xa4 and 0xa7 (79, 164, 167) cost the heavyHitDamage entry:
            // 80/60/40 by difficulty instead of 50/40/30.
            if (GameEngine.player.state == 0x4f
                    || GameEngine.player.state == 0xa4
                    || GameEngine.player.state == 0xa7)
            {
                speedLimit -= heavyHitDamage[GameEngine.difficulty];
            }
            else
            {
                // Type 11 in states 38 and up takes no damage from the other player states.
                if (behavior == 11 && state >= 38)
                {
                    speedLimit -= 0;
                }
                else
                {
                    speedLimit -= hitDamage[GameEngine.difficulty];
                }
            }
            if (speedLimit > 0)
            {
                if (behavior == 11 && state != 48)
                {
                    attached = null;
                }
                if (behavior == 11)
                {
                    if (state >= 38)
                    {
                        if (GameEngine.player.state == 120
                                || GameEngine.player.state == 119)
                        {
                            return false;
                        }
                        setState(44);
                    }
                    else if (speedLimit <= guardHealth[GameEngine.difficulty] >> 1)
                    {
                        hurt = true;
                        if (GameEngine.randomBetween(0, 100) < lowHealthBlockChance[GameEngine.difficulty])
                        {
                            speedLimit += hitDamage[GameEngine.difficulty];
                            setState(17);
                        }
                        else
                        {
                            setState(6);
                            GameEngine.playSfx(14);
                        }
                    }
                    else if (GameEngine.randomBetween(0, 100) < blockChance[GameEngine.difficulty])
                    {
                        speedLimit += hitDamage[GameEngine.difficulty];
                        setState(17);
                    }
                    else
                    {
                        setState(6);
                        GameEngine.playSfx(14);
                    }
                }
                else if (behavior == 17)
                {
                    if (state == 59)
                    {
                        return false;
                    }
                    if (GameEngine.player.state == 0x4f
                            || GameEngine.player.state == 0xa4
                            || GameEngine.player.state == 0xa7)
                    {
                        // After one of those player states, the player is moved 45 px in front of
                        // this enemy at the same height.
                        GameEngine.player.posX = posX + (facingLeft ? -45 : 45);
                        GameEngine.player.posY = posY;
                    }
                    setState(59);
                    GameEngine.playSfx(14);
                }
                else if (behavior == 32)
                {
                    if (state == 42)
                    {
                        return false;
                    }
                    if (GameEngine.player.state == 0x4f
                            || GameEngine.player.state == 0xa4
                            || GameEngine.player.state == 0xa7)
                    {
                        GameEngine.player.posX = posX + (facingLeft ? -45 : 45);
                        GameEngine.player.posY = posY;
                    }
                    setState(42);
                    GameEngine.playSfx(14);
                }
                else if (behavior == 23)
                {
                    if (GameEngine.player.state == 0x4f
                            || GameEngine.player.state == 0xa4
                            || GameEngine.player.state == 0xa7)
                    {
                        GameEngine.player.posX = posX + (facingLeft ? -45 : 45);
                        GameEngine.player.posY = posY;
                    }
                    GameEngine.playSfx(14);
                    setState(74);
                }
                else if (behavior == 21)
                {
                    if (param1 == 0)
                    {
                        // param3 is compared to the current speedLimit. Losing more than 4 times
                        // the per-hit cost (200/160/120 by difficulty), or dropping below 0x37
                        // (55), ends the fight. For example, at difficulty 0 with param3 500,
                        // falling to 299 qualifies.
                        if (((param3 - speedLimit) > (hitDamage[GameEngine.difficulty] * 4))
                                || speedLimit < 0x37)
                        {
                            if ((speedLimit) < 0x37)
                            {
                                // A value under 55 is clamped to 54, so it stays positive and this
                                // path returns before the defeat branch.
                                speedLimit = 0x36;
                            }
                            GameEngine.player.setState(10);
                            if (state != 2)
                            {
                                setState(2);
                            }
                            return true;
                        }
                        else
                        {
                            GameEngine.playSfx(14);
                            setState(3);
                        }
                    }
                    else if ((param3 - speedLimit) > (hitDamage[GameEngine.difficulty] * 4))
                    {
                        facingLeft = !facingLeft;
                        setState(25);
                    }
                    else
                    {
                        GameEngine.playSfx(14);
                        setState(26);
                    }
                }
            }
            else
            {
                if (behavior == 11)
                {
                    attached = null;
                    setState(21);
                    GameEngine.playSfx(14);
                    // On defeat the player gets event 6 with code 77 and an x 20 px past this
                    // enemy, on the side set by the player's own facing.
                    GameEngine.player.handleEvent(6, 77, GameEngine.player.facingLeft ? (posX + 20) : (posX - 20), this);
                }
                else if (behavior == 17)
                {
                    setState(60);
                    GameEngine.playSfx(14);
                    GameEngine.player.handleEvent(6, 77, GameEngine.player.facingLeft ? (posX + 20) : (posX - 20), this);
                }
                else if (behavior == 23)
                {
                    setState(79);
                    GameEngine.playSfx(14);
                }
                else if (behavior == 32)
                {
                    setState(43);
                    GameEngine.playSfx(14);
                    GameEngine.player.handleEvent(6, 77, GameEngine.player.facingLeft ? (posX + 20) : (posX - 20), this);
                }
                else if (behavior == 21)
                {
                    if (param1 == 0)
                    {
                        setState(16);
                        GameEngine.playSfx(14);
                        GameEngine.player.handleEvent(6, 77, GameEngine.player.facingLeft ? (posX + 20) : (posX - 20), this);
                        spawnEffect(1);
                    }
                    else
                    {
                        GameEngine.playSfx(14);
                        setState(27);
                    }
                }
            }
            // 重置玩家等待并按其当前状态设置等待时间
            GameEngine.player.resetWait();
            if (GameEngine.player.state == 0x4f
                    || GameEngine.player.state == 0xa4
                    || GameEngine.player.state == 0xa7)
            {
                GameEngine.player.setWaitTimer(3);
            }
            else if (GameEngine.player.state == 0x4e
                    || GameEngine.player.state == 0xa3
                    || GameEngine.player.state == 0xa6)
            {
                GameEngine.player.setWaitTimer(3);
            }
            else
            {
                GameEngine.player.setWaitTimer(2);
            }
            return true;
        }
        return false;

    }

    /**
     * 根据玩家按键与状态处理近身交互
     */
    private boolean tryPlayerGrab()
    {
        int deltaX;
        int deltaY;
        int distX;
        int distY;
        int action;
        deltaX = GameEngine.player.posX - posX;
        deltaY = GameEngine.player.posY - posY;
        distX = deltaX < 0 ? -deltaX : deltaX;
        distY = deltaY < 0 ? -deltaY : deltaY;
        action = -1;
        if (paused3 && debugMode)
        {
            return false;
        }
        if (GameEngine.player.state == 0x04
                || GameEngine.player.state == 0x92
                || GameEngine.player.state == 0x05)
        {
            return false;
        }
        // 65568 is the key mask used for this action. The player must be within 50 px horizontally
        // and 20 px vertically, and not in states 119 to 121.
        if (GameEngine.isKeyPressed(65568)
                && distX < 50
                && distY < 20
                && (GameEngine.player.state < 119 || GameEngine.player.state > 121))
        {
            if (areFacingEachOther(GameEngine.player, this) && state < 38)
            {
                attached = null;
                action = 21;
                // 0x14 is 20, so the player's position is placed 20 px from this enemy on the
                // player's own side.
                GameEngine.player.handleEvent(6, 57, (deltaX < 0 ? (posX - 0x14) : (posX + 0x14)), this);
            }
            else if (GameEngine.player.isFacingTo(this) && state < 38)
            {
                attached = null;
                action = 21;
                GameEngine.player.handleEvent(6, 57, (deltaX < 0 ? (posX - 20) : (posX + 20)), this);
            }
        }
        else if (
            state == 48
            && GameEngine.player.state == 119
            && GameEngine.actionPressed()
        )
        {
            releaseLink();
            // This branch costs a flat 200 and releases the link before the test. The player gets
            // event 120 either way, and only the enemy state differs: 50 while above zero, 49
            // otherwise.
            speedLimit -= 200;
            GameEngine.player.resetWait();
            if (speedLimit > 0)
            {
                action = 50;
                GameEngine.player.handleEvent(6, 120, GameEngine.player.posX, this);
            }
            else
            {
                action = 49;
                GameEngine.player.handleEvent(6, 120, GameEngine.player.posX, this);
            }
        }
        else if
        (
            attackChoice == 6
            && GameEngine.player.state == 110
            && GameEngine.isKeyPressed(65568)
        )
        {
            mode = 2;
            // Zeroing speedLimit and setting mode 2 take this enemy out of the fight immediately.
            speedLimit = 0;
            GameEngine.player.releaseLink();
            action = 20;
            GameEngine.player.handleEvent(6, 111, posX, this);
        }
        // action stays -1 unless a branch above matched. Only types 7, 11 and 17 change state. For
        // other types, velX is still zeroed and true is returned.
        if (action != -1)
        {
            velX = 0;
            if (behavior == 7)
            {
                if (state >= 25)
                {
                    setState(27);
                    GameEngine.playSfx(14);
                }
                else
                {
                    setState(22);
                    GameEngine.playSfx(14);
                }
            }
            else if (behavior == 11)
            {
                setState(action);
                GameEngine.playSfx(14);
            }
            else if (behavior == 17)
            {
                setState(59);
                GameEngine.playSfx(14);
            }
            return true;
        }
        return false;
    }

    private boolean isInStrikeRange()
    {
        // Only the player's state 4 is excluded here, unlike the three-state list used elsewhere.
        if (inAttackZone(GameEngine.player)
                && !hasWallBetween(GameEngine.player)
                && GameEngine.player.state != 0x04)
        {
            return true;
        }

        return false;
    }

    // =========================================================================
    // 私有辅助方法
    // =========================================================================

    /**
     * 判断目标是否在攻击范围内。 每种类型有不同的攻击区域。
     */
    private boolean inAttackZone(Enemy target)
    {
        int attackX2 = 0;
        int attackY1 = 0;
        int attackY2 = 0;
        switch (behavior)
        {
            case 1:
            {
                attackX2 = 140;
                attackY1 = -32;
                attackY2 = 32;
                break;
            }
            case 17:
            {
                attackX2 = 0xb4;
                attackY1 = -0x90;
                attackY2 = 0x48;
                break;
            }
            case 32:
            {
                attackX2 = 0xb4;
                attackY1 = -50;
                attackY2 = 0x90;
                break;
            }
            case 11:
            {
                // 纵向相差超过一格则不在范围内
                if (Math.abs(posY - target.posY) / 24 > 1)
                {
                    return false;
                }
                attackX2 = 180;
                attackY1 = -50;
                attackY2 = 144;
                break;
            }
            // Other types keep an all-zero rectangle.
            default:
            {
                break;
            }
        }
        // The arguments are the zone offsets relative to this enemy, with the x span starting at
        // 0.
        return overlapsRect(target, 0, attackY1, attackX2, attackY2);
    }

    /**
     * 判断与目标之间是否存在障碍物。 使用 Bresenham 直线算法逐格检查地形。
     */
    private boolean hasWallBetween(Enemy target)
    {
        // + binds tighter than >>, so this is the midpoint (a + b) / 2 of the box edges.
        int centerX = bounds[0] + bounds[2] >> 1;
        int centerY = bounds[1] + bounds[3] >> 1;
        int targetCenterX = target.bounds[0] + target.bounds[2] >> 1;
        int targetCenterY = target.bounds[1] + target.bounds[3] >> 1;

        // 转为格子坐标
        int gridX1 = centerX / 24;
        int gridX2 = targetCenterX / 24;
        int gridY1 = centerY / 24;
        int gridY2 = targetCenterY / 24;
        int dx = gridX2 - gridX1;
        int dy = gridY2 - gridY1;

        // 水平/垂直步进方向
        int stepX;
        if (dx < 0)
        {
            dx = -dx;
            stepX = -1;
        }
        else
        {
            stepX = 1;
        }
        int stepY;
        if (dy < 0)
        {
            dy = -dy;
            stepY = -1;
        }
        else
        {
            stepY = 1;
        }
        // Bresenham 直线逐格采样
        if (dx > dy)
        {
            // The error term starts at half the major span so the minor axis steps near the
            // middle. For example, dx 4 and dy 2 step y after the second and fourth x steps.
            int counter = dx >> 1;
            while (gridX1 != gridX2)
            {
                if (GameEngine.tileAt(gridX1, gridY1) >= 12)
                {
                    return true;
                }
                gridX1 += stepX;
                counter += dy;
                if (counter > dx)
                {
                    gridY1 += stepY;
                    counter -= dx;
                }
            }
        }
        else
        {
            int counter = dy >> 1;
            while (gridY1 != gridY2)
            {
                if (GameEngine.tileAt(gridX1, gridY1) >= 12)
                {
                    return true;
                }
                gridY1 += stepY;
                counter += dx;
                if (counter > dy)
                {
                    gridX1 += stepX;
                    counter -= dy;
                }
            }
        }
        // 起点终点间无地形阻挡
        return false;
    }

    /**
     * 设置精灵帧、绘制并推进动画
     */
    public final boolean updateAndRender()
    {
        // Drawing is skipped when flag 16 is set, unless the actor is on screen.
        if ((flags & 16) == 0 || isOnScreen())
        {
            if (behavior == 13)
            {
                paintSegments(Actor.graphics);
            }
            else
            {
                // For hero type 3, these types show sprite 1 while paused and 0 otherwise. Type 24
                // shows 0 only when it is the player's linked entity.
                if (GameEngine.kindTable[GameEngine.currentIndex] == 3)
                {
                    if (behavior == 25)
                    {
                        if (Actor.paused)
                        {
                            sprite.spriteIndex = 1;
                        }
                        else
                        {
                            sprite.spriteIndex = 0;
                        }
                    }
                }
                if (GameEngine.kindTable[GameEngine.currentIndex] == 3)
                {
                    if (behavior == 26)
                    {
                        if (Actor.paused)
                        {
                            sprite.spriteIndex = 1;
                        }
                        else
                        {
                            sprite.spriteIndex = 0;
                        }
                    }
                }

                if (GameEngine.kindTable[GameEngine.currentIndex] == 3)
                {
                    if (behavior == 34)
                    {
                        if (Actor.paused)
                        {
                            sprite.spriteIndex = 1;
                        }
                        else
                        {
                            sprite.spriteIndex = 0;
                        }
                    }
                }
                if (GameEngine.kindTable[GameEngine.currentIndex] == 3)
                {
                    if (behavior == 24)
                    {
                        if (this == GameEngine.player.nextEntity)
                        {
                            sprite.spriteIndex = 0;
                        }
                        else
                        {
                            sprite.spriteIndex = 1;
                        }
                    }
                }

                if (behavior == 1)
                {
                    sprite.spriteIndex = param1;
                }
                if (behavior == 11)
                {
                    if (Actor.paused)
                    {
                        // Paused type 11 uses the same frame set offset by 3.
                        sprite.spriteIndex = param6 + 3;
                    }
                    else
                    {
                        sprite.spriteIndex = param6;
                    }
                }
                if (behavior == 23)
                {
                    if (Actor.paused)
                    {
                        sprite.spriteIndex = 5;
                    }
                    else
                    {
                        sprite.spriteIndex = 1;
                    }
                    // Type 23 always ends with sprite index 2, whatever was chosen just above.
                    sprite.spriteIndex = 2;
                }
                if (behavior == 21)
                {
                    if (Actor.paused)
                    {
                        sprite.spriteIndex = 1;
                    }
                    else
                    {
                        sprite.spriteIndex = 0;
                    }
                }
                if (behavior == 33)
                {
                    if (Actor.paused)
                    {
                        sprite.spriteIndex = 1;
                    }
                    else
                    {
                        sprite.spriteIndex = 0;
                    }
                }

                if (behavior == 7)
                {
                    if (Actor.paused)
                    {
                        sprite.spriteIndex = 1;
                    }
                    else
                    {
                        sprite.spriteIndex = 1;
                    }
                }

                if (behavior == 19)
                {
                    if (Actor.paused)
                    {
                        sprite.spriteIndex = 1;
                    }
                    else
                    {
                        sprite.spriteIndex = 0;
                    }
                }
                if (behavior == 4)
                {
                    if (Actor.paused)
                    {
                        sprite.spriteIndex = 1;
                    }
                    else
                    {
                        sprite.spriteIndex = 0;
                    }
                }
                if (behavior == 39)
                {
                    if (Actor.paused)
                    {
                        sprite.spriteIndex = 1;
                    }
                    else
                    {
                        sprite.spriteIndex = 0;
                    }
                }
                // Flag 128 hides the body. The tether lines below are still drawn.
                if ((flags & 128) == 0)
                {
                    if (behavior == 39 && state == 0)
                    {
                        // Marks a full-width band 80 px high at y 80 for redraw while type 39 is
                        // in state 0.
                        GameEngine.markRegion(0, 80, GameEngine.WIDTH, 80);
                    }
                    if (behavior == 0 && state == 118)
                    {
                        render(Actor.graphics);
                    }
                    else
                    {
                        paint(GameEngine.cameraX, GameEngine.cameraY);
                    }
                }
            }

            if (behavior == 0 && state == 108 && GameEngine.mapLayer != 16)
            {
                drawDottedLine(Actor.graphics, GameEngine.sprites[15],
                        2, Actor.targetX, Actor.targetY, Actor.scanX, Actor.scanY);
                // scanX and scanY are 8.8 fixed point, so >> 8 gives pixels. frameCount % 4 >> 1
                // alternates 0 and 1 every two frames.
                GameEngine.sprites[15].draw(Actor.graphics, 2, GameEngine.frameCount % 4 >> 1,
                        (Actor.scanX >> 8) - GameEngine.cameraX,
                        (Actor.scanY >> 8) - GameEngine.cameraY, 0, 0, 0);
            }
            else if (behavior == 0 && (Actor.hookX != 0 || Actor.hookY != 0)
                    && (state == 114 || state == 115 || state == 116 || state == 117 || state == 118))
            {
                updateBounds();
                // Box edge sums are shifted by 7 to give the midpoint in 8.8 fixed point. For
                // example, edges 100 and 140 give 240 << 7 = 30720, which is 120 << 8.
                drawDottedLine(Actor.graphics, GameEngine.sprites[15], 15,
                        altBounds[0] + altBounds[2] << 7,
                        altBounds[1] + altBounds[3] << 7, Actor.hookX, Actor.hookY);
            }
            else if (behavior == 21 && (state == 19 || state == 20 || state == 22))
            {
                updateBounds();
                GameEngine.player.updateBounds();
                drawDottedLine(Actor.graphics, GameEngine.sprites[15],
                        15, altBounds[0] + altBounds[2] << 7,
                        altBounds[1] + altBounds[3] << 7, GameEngine.player.altBounds[0] + GameEngine.player.altBounds[2] << 7,
                        GameEngine.player.altBounds[1] + GameEngine.player.altBounds[3] << 7);
            }
            else if (behavior == 0 && carrier != null && (state == 122 || state == 152))
            {
                updateBounds();
                drawDottedLine(Actor.graphics,
                        GameEngine.sprites[15],
                        15, altBounds[0] + altBounds[2] << 7,
                        altBounds[1] + altBounds[3] << 7,
                        carrier.bounds[0] + carrier.bounds[2] << 7,
                        carrier.bounds[1] + carrier.bounds[3] << 7);
            }
            else if (behavior == 16 && state == 7)
            {
                int displayAngle = Actor.aimAngle;
                // The aim angle is folded to -90..90, mirrored for a left-facing player, then
                // mapped in 22-degree steps to frames 11 to 19. For example, -90 gives 11, 0 gives
                // 15 and 90 gives 19.
                displayAngle = displayAngle <= 90 ? -displayAngle : 180 - displayAngle;
                if (GameEngine.player.facingLeft)
                {
                    displayAngle = -displayAngle;
                }
                drawDottedLine(Actor.graphics,
                        GameEngine.sprites[12], (displayAngle + 90 + 11) / 22 + 11, Actor.targetX, Actor.targetY,
                        posX << 8, posY << 8);
            }
            else if (behavior == 21 && (state == 5 || state == 6 || state == 7 || state == 9))
            {
                updateBounds();
                drawDottedLine(Actor.graphics, GameEngine.sprites[15],
                        15, altBounds[0] + altBounds[2] << 7,
                        altBounds[1] + altBounds[3] << 7,
                        carrier.bounds[0] + carrier.bounds[2] << 7,
                        carrier.bounds[1] + carrier.bounds[3] << 7);
            }
        }

        // 瞄准状态下帧号由瞄准角度决定
        if (behavior == 0 && state == 108)
        {
            // While aiming, the frame comes from the angle in 20-degree steps: 30 gives 0, 40 and
            // 50 give 1. The animation does not advance.
            frame = (Actor.aimAngle - 30 + 10) / 20;
            return true;
        }
        // stunned 时每 stunTimer 帧才推进一次动画
        if (Actor.stunned && GameEngine.frameCount % Actor.stunTimer != 0)
        {
            return true;
        }
        // When sprites are skipped, only the sprite in slot 18 keeps animating.
        if (!GameEngine.skipSprites || sprite == GameEngine.sprites[18])
        {
            if (waitTimer > 0)
            {
                waitTimer--;
                // When the wait reaches 0 it is pushed to -1 in the same frame, so advanceAnim
                // resumes on the next call.
                if (waitTimer == 0)
                {
                    waitTimer--;
                }
            }
            else
            {
                advanceAnim();
            }
        }
        return true;
    }

    /**
     * 物理更新，并按类型分派行为逻辑
     */
    public final void updatePhysics()
    {
        if (Actor.stunned)
        {
            // posX may have been changed by other code. Shifting the whole-pixel difference by 8
            // (as (a - b) << 8) moves fixedX there while keeping its fraction. For example, fixedX
            // 0x1280 with posX set to 20 adds 2 << 8, giving 0x1480.
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            // Stunned movement divides velocity and acceleration by stunTimer. Integer division
            // truncates, so values smaller than stunTimer have no effect.
            fixedX += velX / Actor.stunTimer;
            fixedY += velY / Actor.stunTimer;
            velX += accelX / Actor.stunTimer;
            velY += accelY / Actor.stunTimer;
            // Acceleration applies for one tick only and must be set again each frame.
            accelX = accelY = 0;
            posX = fixedX >> 8;
            posY = fixedY >> 8;
        }
        else
        {
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            fixedX += velX;
            fixedY += velY;
            velX += accelX;
            velY += accelY;
            accelX = accelY = 0;
            posX = fixedX >> 8;
            posY = fixedY >> 8;
        }

        switch (behavior)
        {
            case 7:
            {
                updateBeast();
                break;
            }
            case 11:
            case 17:
            case 23:
            case 32:
            {
                updateByBehavior();
                break;
            }
            case 0:
            {
                updateLogic(this);
                break;
            }
            case 14:
            {
                updateTrigger();
                break;
            }
            case 1:
            {
                updateCivilianOrCover();
                break;
            }
            case 16:
            {
                updateItem();
                break;
            }
            case 4:
            {
                updateMechanism();
                break;
            }
            case 6: {
                checkPlayerTouch();
                break;
            }
            case 8:
            {
                checkPlayerContact();
                break;
            }
            case 29:
            {
                removeIfFarBelow();
                break;
            }
            case 39:
            {
                updateOverlay();
                break;
            }
            case 19:
            {
                updatePickup();
                break;
            }
            case 3:
            {
                updateFixture();
                break;
            }
            case 12: {
                updateByState();
                break;
            }
            case 30: {
                updateLunger();
                break;
            }
            case 22:
            {
                updateActions();
                break;
            }
            case 25:
            {
                handleInput();
                break;
            }
            case 27:
            {
                updateState();
                break;
            }
            case 33:
            {
                updatePlatformBoss();
                break;
            }
            case 13:
            {
                updateRope();
                break;
            }
            case 34:
            {
                updateRival();
                break;
            }
            case 36:
            {
                updateBehavior();
                break;
            }
            case 26:
            {
                updateDiver();
                break;
            }
            case 5:
            {
                checkPlayerOverlap();
                break;
            }
            case 10:
            {
                updateZone();
                break;
            }
            case 31: {
                updateRiser();
                break;
            }
            case 2:
            {
                saveProgress();
                break;
            }
            case 9:
            {
                updateSlide();
                break;
            }
            case 37:
            {
                updateCameraZone();
                break;
            }
            case 28:
            {
                updateRetreat();
                break;
            }
            case 21:
            {
                if (param1 == 0)
                {
                    updateArenaBoss();
                }
                else
                {
                    updatePatrolBoss();
                }
                break;
            }
            default:
                break;
        }
        // Bounds are refreshed only on screen, so off-screen collision uses the last box.
        if (boundsDirty || isOnScreen())
        {
            updateBounds();
        }
        if (facingLeft)
        {
            flags |= 1;
        }
        else
        {
            // -2 is every bit except bit 0, so this clears the facing flag that line 1158 sets.
            flags &= -2;
        }
    }

    /**
     * 处理玩家输入：移动与攻击
     */
    private void handleInput()
    {
        int needDecayX;  // 需要衰减X
        int needDecayY;  // 需要衰减Y
        needDecayX = 1;
        needDecayY = 1;
        // The cooldown ticks down once per frame and stops at 0. With no score left in slot 1,
        // this enters state 2 before the state switch runs.
        resolveStuck();
        if (Actor.hitCooldown > 0)
        {
            Actor.hitCooldown--;
        }
        if (Actor.scores[1] <= 0)
        {
            setState(2);
        }
        switch (state)
        {
            case 1:
                // Case 1 falls through into the frame-end check shared with 5 and 10, then into
                // the movement handling below, unless it switches to state 14 first.
                if (atFrameEnd() && Actor.grabber.behavior == 28 && Actor.grabber.state == 1)
                {
                    setState(14);
                    break;
                }
            case 5:
            case 10:
                if (!atFrameEnd())
                {
                    break;
                }
            case 0:
            case 3:
            case 4:
            case 7:
            case 8:
                if (GameEngine.isKeyPressed(65568))
                {
                    // While grabPressCount is not negative and grabPending is clear, holding the key
                    // counts up, and elapsedTicks is clock minus the count. Once it reaches -15 or
                    // less, grabPending is set and the next press takes the attack branch instead.
                    if ((grabPressCount >= 0) && (!grabPending))
                    {
                        grabPressCount++;
                        GameEngine.elapsedTicks = GameEngine.clock - grabPressCount;
                        if (GameEngine.elapsedTicks <= -15)
                        {
                            grabPending = true;
                        }
                        break;
                    }
                    else
                    {
                        Enemy target;
                        // This enemy faces toward the nearest target, and with no target it faces
                        // right (facingLeft false). Either way it enters state 5.
                        if ((target = findNearestTarget()) != null && posX <= target.posX)
                        {
                            setState(5);
                            facingLeft = true;
                        }
                        else
                        {
                            setState(5);
                            facingLeft = false;
                        }
                        nextEntity.setState(0);
                    }
                }
                else if (GameEngine.isKeyHeld(4112))  // 向左移动
                {
                    if (!Actor.hitLeft)
                    {
                        // Velocity is 8.8 fixed point. Each held frame adds 768 (3 px), capped at
                        // 2048 (8 px) per frame.
                        if (velX > -2048)
                        {
                            velX -= 768;
                        }
                        if (velX < -2048)
                        {
                            velX = -2048;
                        }
                        needDecayX = 0;
                        setState(3);
                        facingLeft = false;
                        nextEntity.setState(2);
                        nextEntity.facingLeft = false;
                    }
                }
                else if (GameEngine.isKeyHeld(8256))  // 向右移动
                {
                    if (!Actor.hitRight)
                    {
                        if (velX < 2048)
                        {
                            velX += 768;
                        }
                        if (velX > 2048)
                        {
                            velX = 2048;
                        }
                        needDecayX = 0;
                        setState(3);
                        facingLeft = true;
                        nextEntity.setState(2);
                        nextEntity.facingLeft = true;
                    }
                }
                else if ((GameEngine.isKeyHeld(16388)) && (GameEngine.playerY > GameEngine.topLimit))
                {
                    // Vertical speed is measured around GameEngine.baseY, so the cap is GameEngine.baseY
                    // plus or minus 2048.
                    if (velY > -2048 + GameEngine.baseY)
                    {
                        velY -= 768;
                    }
                    if (velY < -2048 + GameEngine.baseY)
                    {
                        velY = -2048 + GameEngine.baseY;
                    }
                    needDecayY = 0;
                    facingLeft = false;
                    setState(7);
                    nextEntity.setState(0);
                }
                else if ((GameEngine.isKeyHeld(33024)) && (GameEngine.playerY < GameEngine.bottomLimit))
                {
                    if (velY < 2048 + GameEngine.baseY)
                    {
                        velY += 768;
                    }
                    if (velY > 2048 + GameEngine.baseY)
                    {
                        velY = 2048 + GameEngine.baseY;
                    }
                    needDecayY = 0;
                    facingLeft = false;
                    setState(8);
                    nextEntity.setState(0);
                }
                else
                {
                    facingLeft = false;
                    setState(0);
                    nextEntity.setState(0);
                }
                break;
            case 2:
                // Halving each frame brings the speed toward 0. Decay is turned off so it is not
                // reduced twice.
                velX >>= 1;
                velY >>= 1;
                needDecayX = 0;
                needDecayY = 0;
                if (atFrameEnd())
                {
                    GameEngine.cueSound(12);
                }
                break;
            case 6:
            case 12:
                if (atFrameEnd())
                {
                    if (state == 6)
                    {
                        // -1 turns off the counting branch above until something sets grabPressCount
                        // to 0 or more again.
                        grabPressCount = -1;
                        grabPending = false;
                    }
                    setState(0);
                    nextEntity.setState(0);
                    GameEngine.elapsedTicks = GameEngine.clock;
                }
                break;
            case 9:
                if (GameEngine.isKeyHeld(4112))  // 向左移动
                {
                    posX--;
                    nextEntity.setState(2);
                    nextEntity.facingLeft = false;
                }
                else if (GameEngine.isKeyHeld(8256))  // 向右移动
                {
                    posX++;
                    nextEntity.setState(2);
                    nextEntity.facingLeft = true;
                }
                break;
            case 13:
            case 14:
                if (atFrameEnd())
                {
                    setState(0);
                }
                break;
            default:
                break;
        }
        // Without input, speed drops by 768 per frame and snaps to rest inside plus or minus 768.
        // For example, 2048 becomes 1280, then 512, then 0. Vertical rest is GameEngine.baseY, not 0.
        if (needDecayX != 0)
        {
            if (velX > 768)
            {
                velX -= 768;
            }
            else if (velX < -768)
            {
                velX += 768;
            }
            else
            {
                velX = 0;
            }
        }
        if (needDecayY != 0)
        {
            if (velY > 768 + GameEngine.baseY)
            {
                velY -= 768;
            }
            else if (velY < -768 + GameEngine.baseY)
            {
                velY += 768;
            }
            else
            {
                velY = GameEngine.baseY;
            }
        }
        // The linked entity is made to follow this one only after the velocity changes for this
        // frame.
        syncTo(true);
    }

    /**
     * 同步附属实体；force 为 false 时只让其减速，离开屏幕下方后移除
     */
    public final void syncTo(boolean force)
    {
        if (nextEntity == null)
        {
            return;
        }
        if (nextEntity.facingLeft)
        {
            nextEntity.flags |= 1;
        }
        else
        {
            nextEntity.flags &= -2;
        }
        if (!force)
        {
            // A released linked entity keeps 4/5 of its fall speed each frame, for example 1000
            // becomes 800. Once it is more than 540 px below the camera top, it is cleared and
            // dropped.
            nextEntity.velY = nextEntity.velY * 4 / 5;
            nextEntity.accelY = (nextEntity.velX = nextEntity.accelX = 0);
            if (nextEntity.posY > GameEngine.cameraY + GameEngine.HEIGHT + 180)
            {
                nextEntity.clearRefs();
                nextEntity = null;
                return;
            }
            return;
        }
        // Position and motion are copied so the linked entity moves exactly with this one.
        nextEntity.posX = posX;
        nextEntity.posY = posY;
        nextEntity.velX = velX;
        nextEntity.velY = velY;
        nextEntity.accelX = accelX;
        nextEntity.accelY = accelY;
    }

    private Enemy findNearestTarget()
    {
        int i;
        Enemy nearest;
        int minDistSq;
        nearest = null;
        // Only candidates within squared distance 200000 (about 447 px) are picked. Ties keep the
        // earlier entity.
        minDistSq = 200000;
        for (i = 0; i < GameEngine.actorCount; i++)
        {
            Enemy candidate;
            // A candidate needs a negative subtype and one of the listed types. Type 28 counts
            // only in state 2.
            if (((candidate = GameEngine.actors[i]) != null)
                    && (candidate.subtype < 0) && ((candidate.behavior == 26)
                    || (candidate.behavior == 30)
                    || (candidate.behavior == 31)
                    || ((candidate.behavior == 28) && (candidate.state == 2))
                    || (candidate.behavior == 34)))
            {
                int distSq;
                // 距离平方
                if ((distSq = ((candidate.posX - posX) * (candidate.posX - posX)) + ((candidate.posY - posY) * (candidate.posY - posY))) < minDistSq)
                {
                    nearest = candidate;
                    minDistSq = distSq;
                }

            }
        }
        return nearest;
    }


    private void updateMechanism() {
        // Bit 0x80 im Modus des Spielers: der Spieler hängt an diesem Objekt
        int carried = (GameEngine.player.mode & 0x80) != 0 ? 1 : 0;

        switch(state) {
        case 0:
        case 3:
            if ((Actor.onFloor || Actor.grabbed != null) && Actor.intersects(GameEngine.player.bounds, bounds) && GameEngine.player.mode == 2) {
                if (GameEngine.isKeyPressed(16388)) {
                    // param2 of -1 means there is no linked enemy to act on.
                    if (param2 != -1) {
                        if (rangeMax == 0) {
                            Enemy linked;
                            if ((linked = GameEngine.findActor(param2)) != null)
                                GameEngine.player.linkTo(linked);
                        } else {
                            GameEngine.effectTimer = 180;
                        }
                        if (GameEngine.player.state != 5) {
                            GameEngine.player.accelY = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.velX = 0;
                            GameEngine.player.posX = posX;
                            GameEngine.player.setState(5);
                        }
                    }
                    // The input is consumed even when param2 is -1, so the key press does not
                    // reach other handlers.
                    GameEngine.consumeInput();
                }
                // While the player stays in state 5, the link is renewed every frame. Bit 0x40 is
                // set once the player's animation has ended.
                if (param2 != -1 && rangeMax == 1 && GameEngine.player.state == 5) {
                    if (GameEngine.player.atFrameEnd())
                        GameEngine.player.flags |= 0x40;
                    Enemy linked;
                    if ((linked = GameEngine.findActor(param2)) != null)
                        GameEngine.player.linkTo(linked);
                }
            }
            if (param3 != -1 && carrier != null && carrier.behavior == 4 && carrier.state == 72)
                setState(42);
            break;

        case 1:
        case 2:
            if (param2 != -1 && GameEngine.isKeyHeld(16388) && Actor.intersects(GameEngine.player.bounds, bounds))
                GameEngine.consumeInput();
            if (carrier == null && param3 != -1)
                linkTo(GameEngine.findActor(param3));
            if (carrier != null && carrier.behavior == 4 && carrier.state == 75)
                setState(4);
            break;

        case 4:
            if (atFrameEnd())
                setState(3);
            break;

        case 5:
            // Ends the step unless one of the three keys is pressed, the boxes overlap, and the
            // player stands less than 6 pixels above posY.
            if (!GameEngine.isKeyPressed(2) && !GameEngine.isKeyPressed(16388) && !GameEngine.isKeyPressed(8) || !Actor.intersects(GameEngine.player.bounds, bounds) || posY - GameEngine.player.posY >= 6)
                break;
            GameEngine.focus = this;
            GameEngine.player.handleEvent(19, state, 0, this);
            GameEngine.consumeInput();
            break;

        case 10:
            if (Actor.intersects(GameEngine.player.bounds, bounds) && GameEngine.player.state == 104)
                setState(11);
            break;

        case 11:
            if (atFrameEnd())
                setState(19);
            break;

        case 12:
            if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                setState(18);
                updateBounds();
                GameEngine.player.posX = posX;
                GameEngine.player.setState(103);
                GameEngine.player.posY = posY;
                GameEngine.player.velY = 0;
                // The platform and the player share one launch speed, and its sign follows the
                // player's facing.
                velX = GameEngine.player.velX = (GameEngine.player.facingLeft) ? -3072 : 3072;
                timer = 0;
            }

            break;

        case 14:
            if (Actor.intersects(GameEngine.player.altBounds, bounds) && Actor.isUseAllowed()) {
                GameEngine.player.resetWait();
                GameEngine.player.setWaitTimer(2);
                GameEngine.playSfx(11);
                setState(15);
            }

            pushAside();
            break;

        case 15:
            if (atFrameEnd())
                flags |= 0x40;
            break;

        case 16:
            updateBounds();
            // This triggers only while the player is falling and the player's x position lies
            // strictly inside the horizontal bounds, so touching from the side or from below does
            // nothing.
            if (GameEngine.player.velY > 0 && GameEngine.player.posX > bounds[0] && GameEngine.player.posX < bounds[2] && Actor.intersects(GameEngine.player.bounds, bounds)) {
                setState(17);
                GameEngine.player.setState(25);
                GameEngine.player.velX = (GameEngine.player.facingLeft) ? -2304 : 2304;
                GameEngine.player.velY = -5120;
            }
            break;

        case 17:
            if (atFrameEnd())
                GameEngine.removeActor(this);
            break;

        case 18:
            timer++;

            // The integer division sets the duration. rangeMax 60 ends once timer reaches 6. Any
            // rangeMax below 12 ends on the first frame.
            if (timer > rangeMax / 12) {
                velX = 0;
                GameEngine.player.setState(51);
                setState(25);
            }

            if (GameEngine.player.state == 25)  {
                velX = 0;
                setState(25);
            }
            break;

        case 19:
            if (atFrameEnd())
                flags |= 0x40;
            break;

        case 22:
        case 24:
            if (atFrameEnd())
                flags |= 0x40;
            break;

        case 31:
            // frame 0 with tick 0 happens only on the first tick of the animation, so the bounds
            // are snapped once per entry into the state.
            if (frame == 0 && tick == 0) {
                updateBounds();
                markTiles(bounds, false);
            }

            // The division by 24 turns pixels into tile coordinates. A tile value above 12 at the
            // top edge raises the box by one tile.
            if (GameEngine.tileAt(posX / 24, bounds[1] / 24) > 12)
                bounds[1] -= 24;

            if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                setState(32);
                timer = rangeMax;
            }
            break;

        case 32:
            timer--;
            if (timer >= 0 || !atFrameEnd())
                break;
            setState(33);
            break;

        case 33:
            if (frame == 1 && tick == 0)
                markTiles(bounds, true);

            if (atFrameEnd())
                GameEngine.removeActor(this);

            break;

        case 34: {
            snapToFloor(true);
            // When the player's param2 is 0, only collision code 20 on the facing side stops the
            // carry. Otherwise code 2 also stops it.
            boolean blocked = GameEngine.player.param2 == 0
                    ? !facingLeft && Actor.tileRightA == 20 || facingLeft && Actor.tileLeftA == 20
                    : !facingLeft && (Actor.tileRightA == 2 || Actor.tileRightA == 20) || facingLeft && (Actor.tileLeftA == 2 || Actor.tileLeftA == 20);
            if (blocked && carried != 0) {
                // The mask clears only bit 0x80, the carried flag, and leaves the player's other
                // mode bits as they are.
                GameEngine.player.mode &= 0xffffff7f;
                if (GameEngine.player.param2 != 0) {
                    GameEngine.player.param2 = 0;
                    GameEngine.player.setState(124);
                }
                GameEngine.player.linkTo(null);
                GameEngine.playSfx(11);
                setState(37);
                velX=0;
                velY=0;
            }
            break;
        }

        case 35:
            snapToFloor(true);
            if (Actor.tileFeet == 20) {
                // On landing, vertical speed is turned into horizontal speed in the facing
                // direction, and then vertical speed is cleared.
                velX += (facingLeft) ? -velY : velY;
                velY=0;
                if (carried != 0)
                    setState(34);
                GameEngine.player.setState(89);
                break;
            }
            if (carried != 0) {
                // Acceleration continues only until the speed magnitude passes 2560 on the x axis
                // and 2560 downward on the y axis, which caps the speed while carrying.
                if (facingLeft) {
                    if (velX < -2560)
                        accelX= 0;
                    else
                        accelX=-512;
                } else if (velX > 2560) {
                    accelX= 0;
                } else {
                    accelX=512;
                }
                if (velY > 2560)
                    accelY=0;
                else
                    accelY=256;
            }
            break;

        case 36:
            velX = 0;
            velY = 0;
            if (carried != 0 && !(isBlockedAhead() && velX != 0)) {
                setState(35);
                velX = (facingLeft) ? -512 : 512;
                velY = 256;
                GameEngine.player.setState(33);
                break;
            }
            if ((Actor.isAirborneState(GameEngine.player.state) || GameEngine.player.state == 7) && Actor.intersects(bounds, GameEngine.player.bounds) && carrier == null) {
                // Set here so the pose update after the switch already applies this frame.
                carried = 1;
                GameEngine.player.mode |= 0x80;
                GameEngine.player.linkTo(this);
            }
            break;

        case 37:
            if (atFrameEnd())
                GameEngine.removeActor(this);

            break;

        case 38:
            // Off screen the block rests: its meter and the hero's marker are shared.
            if (!isOnScreen())
                break;
            if (GameEngine.player.state == 58) {
                GameEngine.player.linkTo(null);
                GameEngine.player.releaseLink();
                break;
            }
            if (Actor.intersects(bounds, GameEngine.player.bounds)) {
                if ((!facingLeft && GameEngine.player.facingLeft || facingLeft && !GameEngine.player.facingLeft) && GameEngine.player.posX - posX > 0) {
                    GameEngine.player.setState(133);
                } else if (GameEngine.isKeyHeld(16388) && GameEngine.player.posX - posX <= 0 || Actor.isAirborneState(GameEngine.player.state)) {
                    GameEngine.player.posX = bounds[0];
                    GameEngine.player.facingLeft = false;
                    GameEngine.player.setState(135);
                }
                GameEngine.player.accelY = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.velX = 0;
            }

            if (GameEngine.player.state == 133) {
                GameEngine.player.posX = (facingLeft) ? bounds[0] : bounds[2];
                GameEngine.player.posY = posY;
                GameEngine.player.attachMarker(8, facingLeft, posX, posY);
            } else {
                GameEngine.player.releaseLink();
            }

            if (advanceSwingMeter(65568)) {
                GameEngine.player.linkTo(this);
                GameEngine.player.releaseLink();
                GameEngine.player.setState(134);
                setState(39);
            }

            pushAside();
            break;

        case 39:
            velX = (facingLeft) ? 3840 : -3840;
            if (hasWallBehindLow()) {
                velY=0;
                velX=0;
                setState(40);
                GameEngine.playSfx(11);
            }
            break;

        case 40:
            if (atFrameEnd()) {
                GameEngine.focusActive = true;
                GameEngine.focus = GameEngine.player;
                GameEngine.player.carrier= null;
                setState(41);
            }
            break;

        case 42:
            if (atFrameEnd())
                setState(2);

            break;

        case 43:
            updateBounds();
            if (!(Actor.onFloor || Actor.grabbed != null) || !Actor.intersects(GameEngine.player.bounds, bounds)) {
                // Bit 0x80 on the attached actor is set while the player is away or in the air,
                // and it is cleared again below when the player is back.
                if (attached != null)
                    attached.flags = attached.flags | 0x80;
                break;
            }
            if (GameEngine.isKeyPressed(65568)) {
                if (attached != null)
                    releaseLink();
                setState(44);
                GameEngine.player.setState(136);
                GameEngine.player.accelY=GameEngine.player.velY=GameEngine.player.accelX=GameEngine.player.velX = 0;
                GameEngine.player.posX=posX;
                break;
            }

            // The attached actor is created on first use. The lines below expect attached to be
            // set after this call.
            if (attached == null)
                spawnChild(14, 13, 4, 302);
            attached.flags &= 0xffffff7f;
            attached.posY=bounds[1] - 40;
            attached.posX=posX;
            attached.facingLeft=false;
            break;

        case 44:
            if (atFrameEnd()) {
                Actor.mashMeter=8;
                setState(45);
                GameEngine.player.setState(137);
                GameEngine.player.spawnChildAt(17, 45);
            }
            break;

        case 45:
            if (updateCatch(65568)) {
                GameEngine.player.releaseLink();
                GameEngine.player.setState(138);
                setState(46);
                break;
            }
            if (Actor.mashMeter <= 0) {
                GameEngine.player.releaseLink();
                GameEngine.player.tryAction();
                setState(47);
            }
            break;

        case 46:
            if (atFrameEnd()) {
                Actor linked;
                // The linked enemy is signalled only when param2 is set and the lookup finds it.
                // The timer still restarts either way.
                if (param2 != -1 && (linked = GameEngine.findActor(param2)) != null) {
                    if (GameEngine.isEventPending(1)) {
                        GameEngine.completeEvent(1);
                        GameEngine.playSfx(9);
                    }
                    linked.setState(4);
                    linked.flags |= 0x10;
                }

                timer= rangeMax;
                setState(48);
                flags |= 0x10;
            }
            break;

        case 47:
            if (atFrameEnd())
                setState(43);

            break;

        case 48:
            // The countdown drops only on even phases, so rangeMax lasts about twice as many
            // frames. Player state 6 ends it at once.
            if (GameEngine.frameCount % 2 == 0)
                timer--;
            if (GameEngine.player.state == 6)
                timer=0;
            if (timer <= 0)
                setState(49);
            break;

        case 49:
            if (atFrameEnd()) {
                Actor linked;
                if (param2 != -1 && (linked = GameEngine.findActor(param2)) != null)
                    linked.setState(42);

                setState(43);
                timer= 0;
            }
            break;

        case 50:
            if (Actor.onFloor && GameEngine.player.state != 15 && GameEngine.player.state != 16 && Actor.intersects(GameEngine.player.bounds, bounds))
                GameEngine.player.velX = GameEngine.player.velX * 60 / 100;

            break;

        case 54:
            if (atFrameEnd()) {
                touchObjects();
                setState(55);
            }
            break;

        case 55:
            if (atFrameEnd())
                GameEngine.removeActor(this);

            break;

        case 56:
            if (frame == 0 && tick == 0) {
                updateBounds();
                markTiles(bounds, false);
            }
            if ((Actor.onFloor || Actor.grabbed != null) && Actor.intersects(GameEngine.player.altBounds, bounds)) {
                GameEngine.player.setState(10);
            }
            break;

        case 57:
            if (frame == 1 && tick == 0) {
                updateBounds();
                markTiles(bounds, true);
            }

            if (atFrameEnd())
                GameEngine.removeActor(this);

            break;

        case 59:
        case 60:
        case 61:
            if (GameEngine.player.state != 51 && (Actor.isAirborneState(GameEngine.player.state) || GameEngine.player.state == 41 || GameEngine.player.state == 69 || GameEngine.player.state == 70) && Actor.intersects(GameEngine.player.bounds, bounds))
                GameEngine.player.launch(2560);
            if (Actor.intersects(GameEngine.player.bounds, bounds) && state != 59)
                GameEngine.player.handleEvent(4, 0, 0, this);
            break;

        case 62:
            if (frame == 1 && tick == 0) {
                updateBounds();
                markTiles(bounds, true);
            }

            if (atFrameEnd())
                GameEngine.removeActor(this);

            break;

        case 64:
            if (atFrameEnd())
                setState(65);
            break;

        case 65:
        case 66:
            {
                updateBounds();
                for (int i = 0; i < GameEngine.actorCount; i++)
                    if (GameEngine.actors[i].behavior == 11 && Actor.intersects(altBounds, GameEngine.actors[i].bounds))
                        GameEngine.actors[i].setState(57);

                if (Actor.intersects(altBounds, GameEngine.player.bounds))
                    GameEngine.player.handleEvent(4, 0, 0, this);

                // With param1 equal to 66, the object never moves on to state 67 and keeps
                // repeating this check.
                if (param1 != 66 && atFrameEnd())
                    setState(67);
            }
            break;

        case 67:
            if (atFrameEnd())
                setState(64);
            break;

        case 68:
            if (atFrameEnd())
                GameEngine.removeActor(this);

            break;

        case 71:
            if (atFrameEnd())
                setState(69);

            break;

        case 72:
            if (carrier == null && param2 != -1)
                linkTo(GameEngine.findActor(param2));
            if (Actor.isUseAllowed() && Actor.intersects(bounds, GameEngine.player.altBounds)) {
                GameEngine.player.setWaitTimer(2);
                Actor.mashMeter = 0;
                // Resetting and then adding leaves mashMeter at exactly 15, whatever its earlier
                // value.
                Actor.mashMeter += 15;
                GameEngine.playSfx(13);
                setState(73);
                if (carrier != null)
                    carrier.setState(70);
            }
            break;

        case 73:
            if (advanceFireMeter()) {
                if (GameEngine.isEventPending(4)) {
                    GameEngine.completeEvent(4);
                    GameEngine.playSfx(9);
                }
                Actor.mashMeter= 0;
                setState(74);

                if (carrier != null)
                    carrier.setState(71);
                break;
            }
            if (Actor.mashMeter <= 0) {
                setState(72);

                if (carrier != null)
                    carrier.setState(69);
            }
            break;

        case 74:
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 4 && GameEngine.actors[i].state == 87 && Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                    setState(85);
                    break;
                }

            if (atFrameEnd()) {
                savedRangeMax= rangeMax;
                setState(75);
            }
            break;

        case 75:
            // rangeMax is used as a countdown and restored from savedRangeMax, which states 74 and 86
            // save. The test runs before the decrement, so a value of 3 waits four frames (3, 2,
            // 1, 0) before state 76.
            if (rangeMax-- <= 0) {
                rangeMax= savedRangeMax;
                setState(76);
            }
            break;

        case 76:
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 3 && GameEngine.actors[i].state == 0 && Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                    setState(77);
                    break;
                }

            if (atFrameEnd())
                setState(72);
            break;

        case 77:
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 3 && GameEngine.actors[i].state == 0 && !Actor.intersects(bounds, GameEngine.actors[i].bounds))
                    setState(78);

            break;

        case 78:
            if (atFrameEnd())
                setState(72);
            break;

        case 80:
            flags |= 0x10;
            if (carrier == null && param2 != -1)
                linkTo(GameEngine.findActor(param2));
            if (param6 == 1) {
                if (carrier != null && carrier.behavior == 4 && carrier.state == 72)
                    setState(81);
            } else if (carrier != null && carrier.behavior == 4 && carrier.state == 75) {
                setState(81);
            }
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY= velY=0;
                GameEngine.player.setState(58);
                // Returning here ends the handling for this frame right after the player is sent
                // to state 58.
                return;
            }
            break;

        case 81:
            if (atFrameEnd())
                setState(82);
            break;

        case 82:
            flags |= 0x10;
            if (param6 == 1 && carrier == null && param2 != -1)
                linkTo(GameEngine.findActor(param2));
            if (param6 == 1) {
                if (carrier != null && carrier.behavior == 4 && carrier.state == 75)
                    setState(84);
            } else if (carrier != null && carrier.behavior == 4 && carrier.state == 72) {
                setState(83);
            }
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            break;

        case 83:
            if (atFrameEnd()) {
                setState(84);
            }
            break;
        case 84:
            if (atFrameEnd()) {
                setState(80);
            }
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 7 && GameEngine.actors[i].state != 23 && Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                    GameEngine.actors[i].setState(22);
                    // Only one matching actor is affected per frame, and returning skips the rest
                    // of the handling.
                    return;
                }

            break;

        case 85:
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 4 && GameEngine.actors[i].state == 88 && Actor.intersects(bounds, GameEngine.actors[i].bounds))
                    setState(86);

            break;

        case 86:
            if (atFrameEnd()) {
                savedRangeMax= rangeMax;
                setState(75);
            }
            break;

        case 88:
            if (atFrameEnd())
                GameEngine.removeActor(this);

            break;

        case 89:
            // State 89 zeroes velY and then falls through into the shared state 90 logic on
            // purpose, so both states link, reverse and carry the player the same way.
            velY = 0;

        case 90: {
            Enemy linked;

            if (carrier == null && param2 != -1 && (linked = GameEngine.findActor(param2)) != null) {
                linkTo(linked);
                // Clearing param2 makes the carrier lookup run only once. Later frames keep the
                // existing link.
                param2 = -1;
                posX=carrier.posX;
                accelY = accelX = velY = velX = 0;
                if (state == 90) {
                    // rangeMax << 8 puts the speed into the same 8-bit fixed point, and param6
                    // gives its sign. For example, rangeMax 3 and param6 -1 give velY -768. If the
                    // product is zero, the platform falls back to state 89 and stays still.
                    velY= (rangeMax << 8);
                    velY *= param6;
                    if (velY == 0)
                        setState(89);
                }
            }

            // Am Ende der Bahn des Trägers die Richtung umkehren
            // Reverse direction when the next step would carry posY past the carrier's bounds.
            // Velocities carry 8 fractional bits, so velY >> 8 is whole pixels: velY = 768 moves 3
            // pixels per step, and the reversal happens as soon as posY + 3 would pass bounds[3].
            if (state == 90 && carrier != null && (posY + (velY >> 8) > carrier.bounds[3] && velY > 0 || posY + (velY >> 8) < carrier.bounds[1] && velY < 0))
                velY = -velY;

            updateBounds();
            // Actor.grabbed is static, so only one platform holds the player at a time. Another
            // platform skips this block until the holder releases it.
            if (Actor.grabbed == null) {
                if (GameEngine.player.velY >= 0 && GameEngine.player.posX > bounds[0] && GameEngine.player.posX < bounds[2] && Actor.intersects(GameEngine.player.bounds, bounds)) {
                    Actor.grabbed = this;
                    // A still platform starts moving only when the player first lands on it, and
                    // only if its rangeMax * param6 speed is non-zero.
                    if (rangeMax * param6 != 0 && state == 89) {
                        velY= (rangeMax << 8);
                        velY *= param6;
                        setState(90);
                    }
                    GameEngine.player.setState(7);
                    // Placing the player one pixel below the top edge keeps the two boxes
                    // overlapping. The intersects test on the next frame then keeps the grab
                    // instead of clearing it.
                    GameEngine.player.posY=(bounds[1] + 1);
                    GameEngine.player.velX=velX;
                    GameEngine.player.velY=velY;
                    GameEngine.player.accelX=accelX;
                    GameEngine.player.accelY=accelY;
                    if (GameEngine.isKeyPressed(16388) || GameEngine.isKeyHeld(16388) || GameEngine.player.facingLeft && (GameEngine.isKeyPressed(2) || GameEngine.isKeyHeld(2)) || !GameEngine.player.facingLeft && (GameEngine.isKeyPressed(8) || GameEngine.isKeyHeld(8)))
                        GameEngine.player.setState(25);
                }
            } else if (Actor.grabbed == this) {
                if (!Actor.intersects(GameEngine.player.bounds, bounds))
                    Actor.grabbed = null;
                else {
                    GameEngine.player.posY=(bounds[1] + 1);
                    GameEngine.player.velY=velY;
                    GameEngine.player.accelY=accelY;
                }
            }
            break;
        }

        case 94:
            type = 102;
            if (carrier != null && carrier.behavior == 3 && carrier.state == 24)
                setState(95);
            if (carrier == null && atFrameEnd())
                setState(95);
            break;

        case 95:
            updateBounds();
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            if (GameEngine.player.carrier != null && GameEngine.player.carrier.behavior == 3 && (GameEngine.player.carrier.state == 0 || GameEngine.player.carrier.state == 23) && Actor.intersects(bounds, GameEngine.player.carrier.bounds)) {
                setState(96);
                // Returning here skips the frame-end change to state 98 on the frame state 96 is
                // entered.
                return;
            }
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 3 && (GameEngine.actors[i].state == 0 || GameEngine.actors[i].state == 23) && Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                    setState(96);
                    return;
                }

            if (atFrameEnd())
                setState(98);
            break;

        case 96: {
            // noOverlap stays true only when neither the player's carrier nor any other type 3 actor in
            // state 0 or 23 overlaps this object. Only then is state 97 entered.
            boolean noOverlap = true;
            if (Actor.intersects(bounds, GameEngine.player.bounds))
                GameEngine.player.setState(58);
            if (GameEngine.player.carrier != null && GameEngine.player.carrier.behavior == 3 && (GameEngine.player.carrier.state == 23 || GameEngine.player.carrier.state == 0) && Actor.intersects(bounds, GameEngine.player.carrier.bounds)) {
                if (GameEngine.player.state != 39 && GameEngine.player.state != 86)
                    GameEngine.player.releaseLink();
                noOverlap = false;
            } else {
                GameEngine.player.releaseLink();
            }
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 3 && (GameEngine.actors[i].state == 23 || GameEngine.actors[i].state == 0)) {
                    if (Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                        GameEngine.actors[i].flags |= 0x10;
                        if (GameEngine.actors[i].state != 23)
                            GameEngine.actors[i].attached=null;
                        noOverlap = false;
                    } else {
                        // -17 clears bit 0x10, the same bit that is set a few lines above for
                        // overlapping actors.
                        GameEngine.actors[i].flags &= -17;
                    }
                    // attached is cleared for every type 3 actor in state 0 or 23, whether it
                    // overlaps or not.
                    GameEngine.actors[i].attached=null;
                }

            if (noOverlap)
                setState(97);
            break;
        }

        case 97:
            updateBounds();
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            if (GameEngine.player.carrier != null && GameEngine.player.carrier.behavior == 3 && (GameEngine.player.carrier.state == 0 || GameEngine.player.carrier.state == 23) && Actor.intersects(bounds, GameEngine.player.carrier.bounds)) {
                setState(96);
                return;
            }
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 3 && (GameEngine.actors[i].state == 0 || GameEngine.actors[i].state == 23) && Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                    setState(96);
                    return;
                }

            if (atFrameEnd())
                setState(99);
            break;

        case 98:
            updateBounds();
            if (param3 != -1 && carrier == null)
                linkTo(GameEngine.findActor(param3));
            if (carrier != null && carrier.behavior == 3 && carrier.state == 25)
                setState(99);
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 3 && (GameEngine.actors[i].state == 0 || GameEngine.actors[i].state == 23) && Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                    GameEngine.actors[i].setState(0);
                    GameEngine.player.velX=GameEngine.actors[i].velX = 0;
                    // The overlapping actor is pushed out past the nearer edge of this object's
                    // bounds with one pixel to spare, so it does not overlap again next frame.
                    if (GameEngine.actors[i].posX <= posX)
                        GameEngine.actors[i].posX += (bounds[0] - GameEngine.actors[i].bounds[2]) - 1;
                    else if (GameEngine.actors[i].posX > posX)
                        GameEngine.actors[i].posX += (bounds[2] - GameEngine.actors[i].bounds[0]) + 1;
                    // Only the first overlapping actor is pushed out each frame. The return also
                    // skips the frame-end change.
                    return;
                }

            if (carrier == null && atFrameEnd())
                setState(99);
            break;

        case 99:
            updateBounds();
            if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                accelY=velY = 0;
                GameEngine.player.setState(58);
                return;
            }
            if (GameEngine.player.carrier != null && GameEngine.player.carrier.behavior == 3 && (GameEngine.player.carrier.state == 0 || GameEngine.player.carrier.state == 23) && Actor.intersects(bounds, GameEngine.player.carrier.bounds)) {
                setState(96);
                return;
            }
            for (int i = 0; i < GameEngine.actorCount; i++)
                if (GameEngine.actors[i].behavior == 3 && (GameEngine.actors[i].state == 0 || GameEngine.actors[i].state == 23) && Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                    setState(96);
                    return;
                }

            if (atFrameEnd())
                setState(94);
            break;

        case 102:
            updateBounds();
            markTiles(bounds, true);
            if (atFrameEnd())
                GameEngine.removeActor(this);
            break;

        default:
            break;
        }

        // The rider pose follows this object only in the carry states 34 to 37. It also has to
        // mark the player's bounds as dirty, or the player's collision box lags one frame behind.
        if (carried != 0 && state >= 34 && state <= 37) {
            copyStateToHero();
            GameEngine.player.boundsDirty= true;
        }
    }


	
	
	// Fills while the key is pressed repeatedly; true once the meter is full.
	private boolean advanceChargeMeter(int key) {
		if ((GameEngine.isKeyPressed(key))) {
			// A press adds 8 and each tick without one takes away 1, so 5 presses in quick
			// succession reach 40.
			mashMeter += 8;
		} else {
			mashMeter--;
		}
		if (mashMeter < 0)
			mashMeter = 0;
		if (mashMeter >= 40)
			return true;
		return false;
	}
	
	// Fills while the key is held and the player is in state 133.
	private boolean advanceSwingMeter(int key) {
		if (GameEngine.player.state != 133) {
			mashMeter = 0;
			return false;
		}
		if (GameEngine.isKeyHeld(key)) {
			mashMeter += 3;
		} else {
			mashMeter -= 2;
		}
		if (mashMeter < 0)
			mashMeter = 0;
		if (mashMeter >= 40)
			return true;
		return false;
	}

	// Each new contact with the player's attack box adds to the meter.
	private boolean advanceFireMeter() {
		// A hit counts only on a new contact. The static flag stays false until the boxes
		// separate, so holding contact does not add 15 every tick. The flag is shared by every
		// Enemy.
		if (intersects(bounds, GameEngine.player.altBounds) && fireHitReady) {
			GameEngine.playSfx(13);
			mashMeter += 15;
			fireHitReady = false;
		} else {
			mashMeter--;
			if (!intersects(bounds, GameEngine.player.altBounds)) {
				fireHitReady = true;
			}
		}
		if (mashMeter < 0)
			mashMeter = 0;
		if (mashMeter >= 40)
			return true;
		return false;
	}
	
	private void configureChild(int childType, boolean facingLeft, int childX, int childY) {
		if (attached == null) {
			spawnChild(12, 11, childType, type - 1);
		}
		attached.facingLeft = facingLeft;
		attached.posX = childX;
		attached.posY = childY;
	}
	
	private void updateArenaBoss() {
		// The carrier is linked lazily from param2. With param2 == -1 and no carrier, the whole
		// update is skipped every tick.
		if (carrier == null) {
			if (param2 == -1) {
				return;
			} else {
				linkTo(GameEngine.findActor(param2));
				rangeMin = carrier.posX;
			}
		}
		updateBounds();
		lastNear = this;
		switch (state) {
		case 1:
			if (!isFacingTo(GameEngine.player))
				facingLeft = !facingLeft;
			handleHit();
			if (timer-- <= 0) {
				if (speedLimit != 550) {
					facingLeft = rangeMin < posX;
					setState(4);
				}
			}
			break;
		case 2:
			param3 = speedLimit;
			if (atFrameEnd()) {
				if (speedLimit < 55) {
					if (!isFacingTo(GameEngine.player))
						facingLeft = !facingLeft;
					GameEngine.player.facingLeft = !facingLeft;
					setState(0x12);
				} else {
					facingLeft = rangeMin < posX;
					setState(4);
				}
			}
			break;
		case 3:
			if (atFrameEnd()) {
				timer = 25;
				setState(1);
			}
			break;
		case 4:
			velX = facingLeft ? -2048 : 2048;

			// Moving on would overshoot rangeMin, so the actor snaps onto it and is lifted 120
			// units. velX is in 1/256 units, so velX >> 8 is the step per tick: 2048 >> 8 = 8.
			if (Math.abs((posX + (velX >> 8)) - rangeMin) > Math.abs(posX - rangeMin)) {
				posX = rangeMin;
				posX += facingLeft ? 0 : 0;
				posY -= 120;
				setState(5);
			}
			break;
		case 5:
			accelY = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			if (atFrameEnd()) {
				posX += facingLeft ? -90 : 90;
				posY += 0;
				timer = 15;
				param4 = GameEngine.randomBetween(1, 3);
				// A speedLimit below 275 selects the variant that carries a child (state 7);
				// otherwise state 6 is used.
				setState(speedLimit < 275 ? 7 : 6);
				if (state == 7) {
					attachMarker(2, facingLeft, posX, posY);
				}
			}
			break;
		case 6:
		case 7:
			accelY = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			if (facingLeft) {
				if (GameEngine.tileAt(bounds[0] / 24, posY / 24) < 12)
					posX -= 12;
			} else {
				if (GameEngine.tileAt(bounds[2] / 24, posY / 24) < 12)
					posX += 12;
			}
			if (timer-- <= 0) {
				attached = null;
				// param4 holds the number of passes, picked in 1..3. Reaching zero leaves the
				// pattern and jumps (state 8); otherwise the actor crosses back via state 9.
				if (--param4 == 0) {
					facingLeft = !facingLeft;
					setState(8);
				} else {
					posX += facingLeft ? 90 : -90;
					posY += 0;
					timer = 15;
					setState(9);
				}
			}
			break;
		case 8:
			accelY = 1536;
			if (frame == 1 && tick == 0) {
				velX = facingLeft ? -3328 : 3328;
				velY = -4352;
			}

			// The jump aims at the carrier only when the previous state was 7; otherwise it aims
			// at the player.
			int jumpTargetX = prevState == 7 ? carrier.posX : GameEngine.player.posX;
			// When the next step would move away from the target X, horizontal motion stops. This
			// keeps the jump from overshooting the carrier (after state 7) or the player.
			if (Math.abs((posX + (velX >> 8)) - jumpTargetX) > Math.abs(posX - jumpTargetX))
				velX = 0;

			if (atFrameEnd()) {
				GameEngine.playSfx(16);
				setState(speedLimit < 275 ? 11 : 10);
				if (state == 11) {
					attachMarker(3, facingLeft, posX, posY);
				}
			}
			break;
		case 9:
			accelY = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			if (atFrameEnd()) {
				facingLeft = !facingLeft;
				posX += facingLeft ? -90 : 90;
				posY += 0;
				setState(speedLimit < 275 ? 7 : 6);
				if (state == 7) {
					attachMarker(2, facingLeft, posX, posY);
				}
			}
			break;
		case 11:
			// This case falls through into case 10 on purpose, so state 11 gets the same fall, hit
			// and landing handling after re-attaching child 3.
			attachMarker(3, facingLeft, posX, posY);
		case 10:
			accelY = 1536;
			int fallTargetX = state == 11 ? carrier.posX : GameEngine.player.posX;
			if (Math.abs((posX + (velX >> 8)) - fallTargetX) > Math.abs(posX - fallTargetX)) {
				velX = 0;
			}

			if (intersects(GameEngine.player.bounds, bounds)) {
				GameEngine.player.handleEvent(4, 0, 0, this);
			}

			if ((spawned) != null) {
				(spawned).posX = posX;
				(spawned).posY = posY;
			}

			// Landing: snap to the solid tile found at or below the current position
			if (GameEngine.tileAt(posX / 24, posY / 24) >= 18 || GameEngine.tileAt(posX / 24, (posY / 24) + 1) >= 18
					|| GameEngine.tileAt(posX / 24, (posY / 24) + 2) >= 18) {

				// The first solid row found within three rows decides the drop. A hit one row down
				// adds 24, and a hit two rows down adds 48.
				if (GameEngine.tileAt(posX / 24, posY / 24) < 18) {
					if (GameEngine.tileAt(posX / 24, (posY / 24) + 1) >= 18)
						posY = posY + 24;

					else if (GameEngine.tileAt(posX / 24, (posY / 24) + 2) >= 18)
						posY = posY + 48;
				}

				// Rounds down to the top of the 24-unit row and adds 1. For example, posY 50
				// becomes 49.
				posY = (((posY) / 24) * 24) + 1;

				accelY = 0;
				accelX = 0;
				velY = 0;
				velX = 0;

				// Only state 11 releases the child on landing and adds two type-4 objects at the
				// landing point, one facing each way.
				if (state == 11) {
					attached = null;
					createChild(8, 7, 4, 201);
					spawned.facingLeft = false;
					spawned.fixedX = posX << 8;
					spawned.fixedY = posY << 8;
					spawned.posX = posX;
					spawned.posY = posY;
					spawned.velX = spawned.accelX =spawned.velY=spawned.accelY = 0;
					spawned.updateBounds();
					GameEngine.addActor(spawned);
					createChild(8, 7, 4, 201);
					spawned.facingLeft = true;
					spawned.fixedX = posX << 8;
					spawned.fixedY = posY << 8;
					spawned.posX = posX;
					spawned.posY = posY;
					spawned.velX = spawned.accelX =spawned.velY=spawned.accelY = 0;
					spawned.updateBounds();
					GameEngine.addActor(spawned);
				}
				setState(14);
			}
			break;
		case 14:
			handleHit();

			if (atFrameEnd()) {
				facingLeft = rangeMin < posX;
				setState(4);
			}
			break;
		case 0x10:
			speedLimit = 0;

			if (atFrameEnd()) {
				setState(0x11);
				endStun();
				wallCounter = 2;
			}
			break;
		case 0x11:
			// Flag 0x20 makes this run once. The spawned object is placed mirrored from the player
			// about this actor, 40 above it.
			if ((flags & 0x20) == 0) {
				Actor.lastNear = null;
				flags |= 0x40;
				flags |= 0x20;

				createChild(16, 15, 11, 201);
				spawned.facingLeft = false;
				spawned.posX = posX + (posX - GameEngine.player.posX);
				spawned.posY = posY - 40;
				spawned.velX = spawned.accelX = spawned.velY = spawned.accelY = 0;
				spawned.updateBounds();
				GameEngine.addActor(spawned);
			}
			break;
		case 0x12:
			if (atFrameEnd()) {
				setState(0x13);

				if (!GameEngine.player.isFacingTo(this))
					GameEngine.player.facingLeft = !GameEngine.player.facingLeft;

				GameEngine.player.setState(0x98);
				GameEngine.player.velX = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.accelX = 0;

				spawnChildAt(17, 35);
				mashMeter = 20;
			}
			break;
		case 0x13:
			// mashMeter is set to 20 in state 0x12. At zero the player is released and driven
			// toward this actor at 4096 (16 per tick); on contact it strikes him (state 21). A
			// catch before that moves this actor to state 0x14 with a stun.
			if (mashMeter == 0) {
				if (attached != null) {
					releaseLink();
				}

				GameEngine.player.velX = posX > GameEngine.player.posX ? 4096 : -4096;
				GameEngine.player.setState(0);

				if (intersects(bounds, GameEngine.player.bounds)) {
					setState(21);
					GameEngine.player.handleEvent(4, 0, 0, this);
					GameEngine.player.velX = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.accelX = 0;
					return;
				}
			} else if (updateCatch(65568)) {
				setState(20);
				startStun(4);
			}
			break;
		case 0x14:
			if (attached != null) {
				releaseLink();
			}

			velX = posX > GameEngine.player.posX ? -4096 : 4096;

			if (intersects(bounds, GameEngine.player.bounds)) {
				spawnEffect(1);
				velX = 0;
				setState(0x10);
				GameEngine.player.setState(0x39);
			}
			break;
		case 0x15:
			if (atFrameEnd()) {
				facingLeft = rangeMin < posX;
				setState(4);
			}
			break;
		case 0x17:
			if (atFrameEnd()) {
				setState(1);
			}
			break;
		}
	}
	
	private void updatePatrolBoss() {
		boolean blockedAhead = false;
		if (isOnScreen()) {
			flags |= 0x10;
		}
		this.updateBounds();
		lastNear = this;
		if (attached != null && attached.atFrameEnd()) {
			releaseLink();
		}
		// Caps the fall speed at 5120, which is 20 per tick.
		if (velY > 5120) {
			velY = 5120;
		}
		if(swingAngle == 0 && onFloor) {
			swingAngle = GameEngine.player.posY;
		}
		// Check overlapping actors of type 4: state 0x47 starts a fall, others block the path ahead
		for (int i = 0; i < GameEngine.actorCount; i++) {
			if (GameEngine.actors[i].behavior != 4 || !intersects(GameEngine.actors[i].bounds, this.bounds)) {
				continue;
			}
			else {
				if (GameEngine.actors[i].state == 0x47 && state != 0x25) {
					rangeMax = posY;
					setState(0x25);
					velY = 2560;
					accelY = 1536;
					accelX = 0;
					velX = 0;
				} else if (GameEngine.actors[i].state != 0x47 && ((this.facingLeft && this.bounds[2] < GameEngine.actors[i].bounds[2]) || (!this.facingLeft && this.bounds[0] > GameEngine.actors[i].bounds[0]))) {
					blockedAhead = true;
				}
			}
		}
		
		switch (state) {
		case 0x18:
			if(rangeMin == 0) {
				setState(0x21);
				return;
			}
			
			if (!isFacingTo(GameEngine.player))
				facingLeft = !facingLeft;

			handleHit();
			timer++;

			// Every 10 ticks the actor alternates between the two attacks, odd tens to 0x1D and
			// even to 0x1F. The +5 offset combines with the decrement in those states and the
			// rounding in 0x1A, 0x1E and 0x20.
			if (timer % 10 == 0) {
				if ((timer / 10) % 2 == 1)
					setState(0x1D);
				else
					setState(0x1F);
				timer += 5;
			}
			break;
		case 0x19:
			velX = facingLeft ? -2304 : 2304;
			// Leaving the screen while rangeMin == 1 resets the actor. It returns to height
			// rangeMax, faces toward the screen centre (cameraX + 320) and clears rangeMin.
			if(rangeMin == 1 && !this.isOnScreen()) {
				respawnedOffscreen = true;
				posY = rangeMax;
				if(posX <= (GameEngine.cameraX+320)) {
					this.facingLeft = false;
				}else {
					this.facingLeft = true;
				}
				rangeMin = 0;
				param3 = this.speedLimit;
				if(param4 == 1) {
					swingVel = 0;
				}
				break;
			}
			
			if(rangeMin == 0 && (blockedAhead == true) && this.isOnScreen() && param4 == 0) {
				if(respawnedOffscreen) {
					respawnedOffscreen = !respawnedOffscreen;
				}
				facingLeft = !facingLeft;
				velX = 0;
				setState(0x24);
			}else if(rangeMin == 0 && param4 == 1 && param6 == 0 && (posX >= ((GameEngine.cameraX+320)-8)) && (posX <= ((GameEngine.cameraX+320)+8))) {
				if(respawnedOffscreen) {
					respawnedOffscreen = !respawnedOffscreen;
				}
				velX = 0;
				setState(0x22);
			}else if(rangeMin == 0 && param4 == 1 && param6 != 0 && ((facingLeft && GameEngine.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) == 20) || (!facingLeft && GameEngine.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) == 20))) {
				if(!respawnedOffscreen) {
					setState(0x24);
					velX=0;
				}
				param6=0;
			}
			break;
			
		case 0x1A:
			if (atFrameEnd()) {
				setState(0x18);
				// Rounds timer down to a multiple of 10, so the alternation in state 0x18 restarts
				// on a boundary. For example, 37 becomes 30.
				timer -= timer % 10;
			}
			break;
			
		case 0x1B:
			if (frame == 1) {
				spawnEffect(1);
				Actor linked;
				wallCounter = 2;
				if(param2 != -1) {
					if((linked = GameEngine.findActor(param2)) != null) {
						linked.setState(0);
						linked.type = 200;
						linked.facingLeft = false;
						if((GameEngine.player.posX - GameEngine.cameraX) > 320) {
							linked.posX = GameEngine.player.posX - 50;
						}else {
							linked.posX = GameEngine.player.posX + 50;
						}
						
						linked.posY = posY - 40;
						linked.accelY = linked.velY = linked.accelX = linked.velX = 0;
					}
				}
				createChild(14, 13, 28, 201);
				spawned.facingLeft = true;
				spawned.fixedX = GameEngine.player.posX<<8;
				spawned.fixedY = (GameEngine.player.posY - 80)<<8;
				spawned.posX = GameEngine.player.posX;
				spawned.posY = GameEngine.player.posY - 80;
				spawned.accelY = spawned.velY = spawned.accelX = spawned.velX = 0;
				GameEngine.addActor(spawned);
			}

			if (atFrameEnd()) {
				lastNear = null;
				flags |= 0x40;
				flags &= ~0x10;
			}
			break;
		case 0x1D:
		case 0x1F:
			handleHit();

			if (attached == null) {
				spawnChild(8, 7, state == 0x1D ? 12 : 13, type - 1);
			}
			attached.facingLeft = facingLeft;
			attached.posX = posX;
			attached.posY = posY;

			// The pre-decrement counts timer back down, and each multiple of 10 advances to the
			// follow-up state (0x1E or 0x20).
			if (--timer % 10 == 0) {
				if (state == 0x1D || state == 0x1F)
					setState(state + 1);
			}
			break;
		case 0x1E:
		case 0x20:
			if (atFrameEnd()) {
				setState(0x18);
				timer -= timer % 10;
				
				this.createChild(16, 15, 21, 201);
				spawned.facingLeft = this.facingLeft;
				spawned.fixedX = this.altBounds[0]<<8;
				spawned.fixedY = this.altBounds[1]<<8;
				spawned.posX = this.altBounds[0];
				spawned.posY = this.altBounds[1];
				spawned.accelX = spawned.accelY = spawned.velY = 0;
				spawned.velX = spawned.facingLeft ? -3072 : 3072;
				spawned.updateBounds();
				GameEngine.addActor(spawned);
			}
			break;
		case 0x21:
			velX = facingLeft ? -2304 : 2304;
			if((facingLeft && GameEngine.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) == 20) || (!facingLeft && GameEngine.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) == 20)){
				setState(0x24);
				velX = 0;
			}
			
			if(GameEngine.frameCount % 6 == 0) {
				this.createChild(16, 15, 20, 201);
				spawned.facingLeft = false;
				spawned.fixedX = this.altBounds[0]<<8;
				spawned.fixedY = this.altBounds[1]<<8;
				spawned.posX = this.altBounds[0];
				spawned.posY = this.altBounds[1];
				spawned.velX = spawned.accelX = spawned.accelY = 0;
				spawned.velY = 3584;
				spawned.updateBounds();
				GameEngine.addActor(spawned);
			}
			break;
		case 0x22:
			if(attached == null) {
				spawnChild(8, 7, 11, type - 1);
			}
			attached.facingLeft = facingLeft;
			attached.posX = posX;
			attached.posY = posY;
			
			if(atFrameEnd()) {
				setState(0x23);
			}
			break;
		case 0x23:
			if(atFrameEnd()) {
				GameEngine.playSfx(16);
				this.createChild(16, 15, 22, 201);
				spawned.facingLeft = false;
				spawned.fixedX = this.altBounds[0]<<8;
				spawned.fixedY = this.altBounds[1]<<8;
				spawned.posX = this.altBounds[0];
				spawned.posY = this.altBounds[1];
				spawned.velX = spawned.accelX = spawned.accelY = 0;
				spawned.velY = 3584;
				spawned.updateBounds();
				GameEngine.addActor(spawned);
				param6++;
				// This fires 2 shots, or 3 when speedLimit is below 183, before walking again.
				if(param6 < (2 + (speedLimit < 183 ? 1 : 0)))
					setState(0x22);
				else {
					if(GameEngine.randomBetween(0, 100) < 50) {
						facingLeft = !facingLeft;
					}
					setState(0x19);
				}
			}
			break;
		case 0x24:
			if(atFrameEnd()) {
				// When param4 is 1, the turn animation repeats until swingVel reaches 2, so three
				// plays in all, before turning.
				if(swingVel < 2 && param4 == 1) {
					swingVel++;
				}else {
					if(this.speedLimit > 366)
						setState(0x21);
					else {
						setState(0x19);
						param4 = 1;
					}
					facingLeft = !facingLeft;
					swingVel = 0;
				}
			}
			break;
		case 0x25:
			// The fall ends on a tile of type 20 below, once the actor is below the player's top
			// and past cameraY + 270. It then restores the height stored in swingAngle.
			if(GameEngine.tileAt(bounds[2] / 24, bounds[3] / 24) == 20 && (this.bounds[3] > GameEngine.player.bounds[1]) && (this.bounds[3] > (GameEngine.cameraY + 270))) {
				setState(0x26);
				velY = accelY = 0;
				posY = this.swingAngle;
				rangeMin = 1;
			}
			break;
		case 0x26:
			if (atFrameEnd()) {
				timer = 9;
				setState(0x18);
			}
			break;
		}
	}



    /**
     * Per-frame state machine for this enemy. Flags 0x10 is set while on screen; canHit, playerOnCarrier
     * and withinCarrier are recomputed every call and drive the transitions below.
     */
    private void updatePlatformBoss()
    {
        // Out of view it waits in place: its last step holds the hero's stance and facing from
        // anywhere, and a retreat or a fall would carry it on.
        if (isOnScreen())
            this.flags |= 0x10;
        else {
            velX = velY = 0;
            return;
        }

        int canHit = 0;
        boolean playerOnCarrier = false;
        int withinCarrier = 0;

        // The carrier checks only run when the player rides a type-10 entity in state 15;
        // otherwise playerOnCarrier stays false and withinCarrier stays 0, so the carrier branches below
        // are skipped and the hero's carrier is never dereferenced there.
        if (GameEngine.player.carrier != null && GameEngine.player.carrier.behavior == 10 && GameEngine.player.carrier.state == 15)
        {
            playerOnCarrier = intersects(GameEngine.player.carrier.bounds, GameEngine.player.bounds);
            // withinCarrier is 1 when posX lies inclusively between the carrier's left (bounds[0])
            // and right (bounds[2]) edges.
            withinCarrier = posX >= GameEngine.player.carrier.bounds[0] && posX <= GameEngine.player.carrier.bounds[2] ? 1 : 0;
        }

        updateBounds();
        lastNear = this;
        attackChoice = chooseAttack();

        switch (state)
        {
        case 1:
            canHit = 1;
            if (!isFacingTo(GameEngine.player))
                facingLeft = !facingLeft;
            if (attackChoice != 0)
                setState(4);
            break;

        case 2:
        case 16:
            canHit = 1;
            if (!isFacingTo(GameEngine.player)) {
                if (state == 16) {
                    setState(2);
                    velX = 0;
                }
                facingLeft = !facingLeft;
            }

            // Attack choices 6, or above 3 while in state 2, fall through to the else branch,
            // which stops and picks state 5 or 16 at random.
            if (attackChoice != 6 && (attackChoice <= 3 || state != 2)) {
                if (playerOnCarrier) {
                    if (withinCarrier != 0) {
                        if (state == 16)
                            velX = facingLeft ? 512 : -512;
                        else
                            velX = facingLeft ? -1024 : 1024;
                    }
                    else if (state == 16) {
                        if (GameEngine.randomBetween(0, 2) == 1) {
                            setState(12);
                            velX = 0;
                        }
                        else {
                            setState(2);
                            velX = facingLeft ? -1024 : 1024;
                        }
                    }
                    else {
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;

                        // Snaps to whichever carrier edge is nearer; on a tie the right edge
                        // (bounds[2]) wins because the test is strict.
                        if (Math.abs(GameEngine.player.carrier.bounds[0] - posX) < Math.abs(GameEngine.player.carrier.bounds[2] - posX))
                            posX = GameEngine.player.carrier.bounds[0];
                        else
                            posX = GameEngine.player.carrier.bounds[2];

                        if (isStandingState(GameEngine.player.state))
                            posY = GameEngine.player.posY;

                        setState(11);
                    }
                }
                else if (withinCarrier != 0) {
                    // State 3 runs toward rangeMin and then switches to the state held in
                    // rangeMax, so here it runs to the carrier edge on the player's side and then
                    // enters state 12.
                    rangeMin = GameEngine.player.carrier.bounds[(posX < GameEngine.player.posX) ? 0 : 2];
                    rangeMax = 12;
                    facingLeft = posX < GameEngine.player.posX;
                    setState(3);
                }
                else {
                    setState(12);
                }
            }
            else {
                velX = 0;
                if (GameEngine.randomBetween(0, 2) == 0) {
                    setState(5);
                } else {
                    setState(16);
                }
            }

            // Forces state 16 back to 2 when the player is more than 5 tiles of 24 units away, for
            // example a gap of 144 gives 144/24 = 6.
            if (state == 16 && Math.abs(GameEngine.player.posX - posX) / 24 > 5)
                setState(2);
            break;

        case 3:
            velX = facingLeft ? -2048 : 2048;
            // The arrival test uses strict comparisons, so the enemy must pass rangeMin, not
            // merely reach it, before it stops and takes the queued state.
            if ((facingLeft ? posX < rangeMin : posX > rangeMin)) {
                accelY = 0;
                velY = 0;
                accelX = 0;
                velX = 0;
                setState(rangeMax);
            }
            break;

        case 4:
            canHit = 1;
            if (atFrameEnd()) {
                if (playerOnCarrier) {
                    if (withinCarrier != 0) {
                        setState(2);
                        break;
                    }
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;

                    if (GameEngine.randomBetween(0, 2) == 1)
                        posX = GameEngine.player.carrier.bounds[0];
                    else
                        posX = GameEngine.player.carrier.bounds[2];

                    if (isStandingState(GameEngine.player.state))
                        posY = GameEngine.player.posY;

                    setState(11);
                    break;
                }
                setState(2);
            }
            break;

        // Case 5 falls through into 6 and on into 7/8 when its frame has not ended, so the hit
        // test below also runs during states 5 and 6.
        case 5:
            canHit = 1;
            if (atFrameEnd()) {
                setState(6);
                break;
            }
        case 6:
            canHit = 1;
            if (atFrameEnd())
            {
                int roll;
                // Roll 0–1 gives state 7, 2–3 gives state 8, and 4–9 gives state 16, assuming
                // randomBetween excludes its upper bound.
                if ((roll = GameEngine.randomBetween(0, 10)) < 2) {
                    setState(7);
                    updateBounds();
                }
                else {
                    if (roll >= 4) {
                        setState(16);
                        break;
                    }
                    setState(8);
                    updateBounds();
                }
            }
        case 7:
        case 8:
            canHit = 1;
            if (intersects(altBounds, GameEngine.player.bounds)) {
                if (waitTimer == 0)
                    setWaitTimer(3);

                // The player reacts with event 34 only during states 5/6 when facing this enemy
                // and with unlock 49412; otherwise it gets event 20 if running or event 4.
                if (state != 5 && state != 6 || !GameEngine.player.isFacingTo(this) || !GameEngine.isKeyHeld(49412)) {
                    if (isAirborneState(GameEngine.player.state))
                        GameEngine.player.handleEvent(20, 0, 0, this);
                    else
                        GameEngine.player.handleEvent(4, 0, 0, this);
                }
                else {
                    GameEngine.player.handleEvent(34, 0, 0, this);
                }
            }
            if (atFrameEnd())
            {
                if (playerOnCarrier)
                    setState(16);
                else
                    setState(16);
            }
            break;

        case 9:
            if (atFrameEnd())
                setState(2);
            break;

        case 10:
            // Once more than 220 health has been lost since param2 was recorded, the enemy resets
            // the mark and retreats toward the carrier's own carrier; state 3 then leads into
            // state 13.
            if (param2 - speedLimit > 220) {
                param2 = speedLimit;
                if (GameEngine.player.carrier != null && GameEngine.player.carrier.carrier != null) {
                    rangeMin = GameEngine.player.carrier.carrier.posX;
                    rangeMax = 13;
                    setState(3);
                    break;
                }
            }
            if (atFrameEnd())
                setState(2);
            break;

        case 11:
            if (atFrameEnd()) {
                if (isStandingState(GameEngine.player.state))
                    posY = GameEngine.player.posY;

                setState(2);
            }
            break;

        case 12:
            if (atFrameEnd()) {
                if (GameEngine.player.carrier != null) {
                    if (Math.abs(GameEngine.player.carrier.bounds[0] - posX) < Math.abs(GameEngine.player.carrier.bounds[2] - posX)) {
                        // Reappears 80 units outside the nearer carrier edge before waiting 30
                        // ticks in state 15.
                        posX = GameEngine.player.carrier.bounds[0] - 80;
                    }
                    else {
                        posX = GameEngine.player.carrier.bounds[2] + 80;
                    }
                }

                timer = 30;
                setState(15);
            }
            break;

        case 13:
            if (atFrameEnd())
            {
                if (GameEngine.player.carrier != null && GameEngine.player.carrier.carrier != null) {
                    GameEngine.player.carrier.carrier.setState(1);
                }

                // lastNear was set to this at the top of the method, so this write goes to the
                // current enemy's param3.
                if ((param3 == 1) || (param3 == 0)) {
                    lastNear.param3 = 2;
                    if (GameEngine.tryEvent(2, 0, 41, -1)) {
                        GameEngine.cueSound(21);
                    }
                }

                timer = 30;
                setState(15);
            }
            break;

        case 14:
            if (intersects(altBounds, GameEngine.player.bounds)) {
                if (waitTimer == 0)
                    setWaitTimer(3);

                if (isAirborneState(GameEngine.player.state))
                    GameEngine.player.handleEvent(20, 0, 0, this);
                else
                    GameEngine.player.handleEvent(4, 0, 0, this);
            }

            if (atFrameEnd())
                setState(15);
            break;

        case 15:
            // param3 acts as a one-shot latch: 0 fires event (39,40) once and becomes 1, and state
            // 13 later sets it to 2.
            if (param3 == 0) {
                param3 = 1;
                if (GameEngine.tryEvent(2, 0, 39, 40))
                    GameEngine.cueSound(21);
            }

            if (playerOnCarrier)
            {
                if (timer == 0)
                {
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;

                    if (Math.abs(GameEngine.player.carrier.bounds[0] - posX) < Math.abs(GameEngine.player.carrier.bounds[2] - posX))
                        posX = GameEngine.player.carrier.bounds[0];
                    else
                        posX = GameEngine.player.carrier.bounds[2];

                    if (isStandingState(GameEngine.player.state))
                        posY = GameEngine.player.posY;

                    setState(11);
                }
                else
                    timer -= 1;
            }
            else if (timer == 0)
            {
                // Away from the carrier, after the countdown the enemy teleports onto the player's
                // X and enters state 14 with a 50-tick timer.
                timer = 50;
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                posX = GameEngine.player.posX;
                if (isStandingState(GameEngine.player.state))
                    posY = GameEngine.player.posY;

                setState(14);
            }
            else
                timer -= 1;
            break;

        case 17:
            if (atFrameEnd()) {
                this.flags |= 0x40;
                if (GameEngine.tryEvent(3, 0, 42, 43))
                    GameEngine.cueSound(21);
                lastNear = null;
            }
            break;

        default:
            break;
        }

        if (canHit != 0 && intersects(bounds, GameEngine.player.altBounds))
        {
            // Parry chance rises as health drops: health is drawn from [health,550) against
            // [0,550), so at health 550 or more the player is never knocked back.
            if (GameEngine.randomBetween(speedLimit, 550) < GameEngine.randomBetween(0, 550)) {
                GameEngine.player.setState(10);
                setState(9);
            }
            else {
                // Damage per hit depends on difficulty, 50/40/30; the index must be 0..2.
                speedLimit -= hitDamage[GameEngine.difficulty];
                if (speedLimit <= 0) {
                    setState(17);
                    GameEngine.playSfx(14);
                }
                else {
                    GameEngine.player.resetWait();
                    GameEngine.player.setWaitTimer(3);
                    setState(10);
                    GameEngine.playSfx(14);
                }
            }
        }

        // Within 96 units vertically and outside states 0, 14, 15 and 17 (beaten), the player is
        // forced to face this enemy; the early return skips nothing, because this is the last step.
        if (state != 0 && state != 15 && state != 14 && state != 17 && Math.abs(posY - GameEngine.player.posY) < 96) {
            GameEngine.player.handleEvent(32, 0, 0, this);
            GameEngine.holdTimer = 60;
            if (!GameEngine.player.isFacingTo(this))
            {
                GameEngine.player.facingLeft = !GameEngine.player.facingLeft;
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                GameEngine.player.tryAction();
                return;
            }
        }
        else {
            GameEngine.holdTimer = 0;
        }
    }

    private void updateCameraZone()
    {
        // Releases a camera clamp only when this marker still owns it, that is when the stored
        // clamp equals this marker's edge.
        if (param2 == 10 && bounds[0] == GameEngine.clampLeft)
            GameEngine.clampLeft = 0;
        if (param2 == 11 && bounds[2] == GameEngine.clampRight)
            GameEngine.clampRight = 0;
        if (param2 == 12 && bounds[1] == GameEngine.clampTop)
            GameEngine.clampTop = 0;
        if (param2 == 13 && bounds[3] == GameEngine.clampBottom)
            GameEngine.clampBottom = 0;

        if (!intersects(bounds, GameEngine.viewBounds))
            return;

        // When player mode bit 0x20 is set, the alternate player is the one tested for triggers.
        Actor activePlayer = GameEngine.player;
        if ((GameEngine.player.mode & 0x20) != 0)
            activePlayer = GameEngine.altPlayer;

        if (param2 == 1 && !intersects(activePlayer.bounds, altBounds))
            return;

        switch (param2)
        {
        case 0:
        case 2:
            if (intersects(activePlayer.bounds, bounds) && activePlayer.state != 83)
                GameEngine.assignTarget(this);
            else if (GameEngine.lockedZone != null && !intersects(activePlayer.bounds, GameEngine.lockedZone.bounds))
                GameEngine.clearTarget();
            if (intersects(activePlayer.bounds, bounds) && GameEngine.lockedZone != null
                    && GameEngine.findActor(GameEngine.lockedZone.param3) != null && isDefeated(GameEngine.findActor(GameEngine.lockedZone.param3)))
            {
                GameEngine.clearTarget();
                GameEngine.removeActor(this);
                return;
            }
            break;

        case 1:
            if (GameEngine.lockedZone == null && intersects(activePlayer.bounds, altBounds))
                GameEngine.assignTarget(this);

            if (GameEngine.lockedZone != null && isDefeated(GameEngine.findActor(GameEngine.lockedZone.param3)))
            {
                GameEngine.clearTarget();
                GameEngine.removeActor(this);
                return;
            }
            break;

        case 3:
            if (intersects(activePlayer.bounds, bounds))
            {
                // Shifts scroll by the offset of altBounds' far corner from this entity's
                // position, and only on axes where that offset is non-zero.
                if (altBounds[2] - posX != 0)
                    GameEngine.scrollX = GameEngine.cam.posX - (altBounds[2] - posX);
                if (altBounds[3] - posY != 0)
                    GameEngine.scrollY = GameEngine.cam.posY - (altBounds[3] - posY);
                GameEngine.removeActor(this);
                return;
            }
            break;

        case 10:
            if (intersects(bounds, GameEngine.viewBounds)) {
                GameEngine.clampLeft = bounds[0];
                return;
            }
            break;

        case 11:
            if (intersects(bounds, GameEngine.viewBounds)) {
                GameEngine.clampRight = bounds[2];
                return;
            }
            break;

        case 12:
            if (intersects(bounds, GameEngine.viewBounds)) {
                GameEngine.clampTop = bounds[1];
                return;
            }
            break;

        case 13:
            if (intersects(bounds, GameEngine.viewBounds))
                GameEngine.clampBottom = bounds[3];
            break;

        default:
            break;
        }
    }

    private boolean isDefeated(Enemy enemy)
    {
        // A null target entity counts as safe, so a missing referenced entity despawns the
        // trigger.
        if (enemy == null)
            return true;
        if (enemy.behavior == 7 && enemy.state == 23)
            return true;
        if (enemy.behavior == 11 && (enemy.state == 43 || enemy.state == 0))
            return true;
        if (enemy.behavior == 21 && enemy.param1 == 0 && enemy.state == 17)
            return true;
        if (enemy.behavior == 21 && enemy.param1 == 1 && enemy.state == 27)
            return true;
        return false;
    }

    private boolean hasWallAheadLow()
    {
        // Tests the three tiles above the feet in the column ahead; tile ids of 12 or more count
        // as solid.
        int tileX = posX / 24 + (facingLeft ? -1 : 1);

        for (int y = 1; y <= 3; y++)
        {
            if (GameEngine.tileAt(tileX, posY / 24 - y) >= 12)
                return true;
        }
        return false;
    }

    private boolean hasWallBehindLow()
    {
        int tileX = posX / 24 + (facingLeft ? 1 : -1);

        for (int y = 1; y <= 3; y++)
        {
            if (GameEngine.tileAt(tileX, posY / 24 - y) >= 12)
                return true;
        }
        return false;
    }

    private boolean hasWallAheadOfBox()
    {
        if (bounds == null)
            return false;

        // Scans the column just past the leading edge, from the top tile to the bottom tile
        // inclusive.
        int tileX = ((facingLeft) ? bounds[0] : bounds[2]) / 24 + ((facingLeft) ? -1 : 1);

        for (int y = bounds[1] / 24; y <= bounds[3] / 24; y++)
        {
            if (GameEngine.tileAt(tileX, y) >= 12)
                return true;
        }
        return false;
    }

    private boolean hasFloorAhead()
    {
        if (GameEngine.tileAt(posX / 24 + ((facingLeft) ? -1 : 1), posY / 24) >= 12)
            return true;

        return false;
    }

    private boolean hasFloorBehind()
    {
        if (GameEngine.tileAt(posX / 24 + ((facingLeft) ? 1 : -1), posY / 24) >= 12)
            return true;

        return false;
    }

    private void checkPlayerTouch()
    {
        switch (state)
        {
        case 3:
            if (intersects(GameEngine.player.bounds, bounds))
                setState(7);
            break;

        case 5:
            if (intersects(GameEngine.player.bounds, bounds)) {
                setState(6);
                return;
            }
            break;

        case 6:
        case 7:
            if (atFrameEnd()) {
                GameEngine.removeActor(this);
                return;
            }
            break;

        default:
            break;
        }
    }

    private void updateBeast()
    {
        if (distance <= 0)
            flags |= 0x10;

        attackChoice = chooseAttack();

        // the tile under the bottom edge decides how much horizontal speed turns into vertical speed
        int tileId;
        // Tiles 14/15 give +half of velX upward speed and 16/17 give the negated half; the
        // result is clamped so velY is never negative.
        if ((tileId = GameEngine.tileAt(posX / 24, (bounds[3] + 1) / 24)) != 14 && tileId != 15) {
            if (tileId == 17 || tileId == 16)
                velY = -velX >> 1;
        }
        else
            velY = velX >> 1;

        if (velY < 0)
            velY = 0;

        switch (state)
        {
        case 20:
        case 21:
            if (atFrameEnd()) {
                if (state == 21) {
                    setState(20);
                    break;
                }
                setState(21);
            }
            break;

        case 22:
        case 27:
            velX = 0;
            wallCounter = 2;
            if (atFrameEnd()) {
                setState(23);
                GameEngine.focus = null;
                globalFlag = true;
                GameEngine.notifyDeath(this);
            }
            return;

        // State 29 configures the child and then falls into 23's handling.
        case 29:
            configureChild(18, facingLeft, posX, posY);
        case 23:
            flags &= ~0x10;
            if (GameEngine.player.state == 110)
                GameEngine.player.launch(0);
            return;

        case 24:
            GameEngine.player.posX = posX;
            // Carries the player at a fixed height offset: 35 units above in state 24 and 67 in
            // state 26.
            GameEngine.player.posY = posY - 35;
            break;

        case 26:
            GameEngine.player.posX = posX;
            GameEngine.player.posY = posY - 67;
            break;

        case 28:
            configureChild(17, facingLeft, posX, posY);
            if (atFrameEnd()) {
                attached = null;
                spawnEffect(1);
                wallCounter = 2;
                setState(29);
            }
            return;

        default:
            break;
        }

        // The player latches on only from the listed player states and only when the player's feet
        // are above this box's vertical midpoint.
        if (state != 22 && state != 26 && attackChoice == 6
            && (GameEngine.player.state == 27 || GameEngine.player.state == 25 || GameEngine.player.state == 51 || GameEngine.player.state == 43)
            && GameEngine.player.bounds[3] < (bounds[1] + bounds[3]) >> 1)
        {
            GameEngine.player.setState(110);
            velY = 0;
            velX = 0;
            GameEngine.player.posY = bounds[1];
            GameEngine.player.posX = (bounds[0] + bounds[2]) >> 1;
            // Fixed-point copies are position shifted left by 8, e.g. 100 becomes 25600, so later
            // physics starts from the snapped spot.
            GameEngine.player.fixedY = GameEngine.player.posY << 8;
            GameEngine.player.fixedX = GameEngine.player.posX << 8;

            if (state >= 25) {
                setState(26);
                spawnEffect(1);
            }
            else
                setState(24);
        }

        if (handleHit() || tryPlayerGrab() ||
            ((GameEngine.player.carrier != null) && (GameEngine.player.carrier.behavior == 22) &&
            intersects(GameEngine.player.carrier.bounds, bounds)))
        {
            if (state >= 25)
            {
                setState(27);
                return;
            }
            setState(22);
            spawnEffect(1);
            wallCounter = 2;
        }
    }

    private void stopAtWall()
    {
        if (GameEngine.tileAt(posX / 24 + ((facingLeft) ? -1 : 1), posY / 24 - 2) >= 12)
            velX = 0;
    }

    public static boolean playerTouching = false;

    private void updateCivilianOrCover()
    {
        boundsDirty = true;

        // Touching an active type-10 entity in state 3 overrides this tick's behaviour.
        for (int i = 0; i < GameEngine.actorCount; i++)
        {
            if (GameEngine.actors[i] == null)
                continue;

            if ((GameEngine.actors[i].behavior == 10) && (GameEngine.actors[i].state == 3))
            {
                if (intersects(bounds, GameEngine.actors[i].bounds))
                {
                    type = GameEngine.player.type + 1;
                    return;
                }
            }
        }

        switch (state)
        {
        case 0:
        case 1:
        case 2:
            velX = 0;
            if (timer-- < 0) {
                if (rangeMin == rangeMax) {
                    // State groups come in threes; state % 3 keeps the variant, e.g. 4 % 3 = 1
                    // goes to state 1. Equal range ends mean there is no patrol, so the enemy goes
                    // to 15–17.
                    setState(15 + (state % 3));
                }
                else {
                    if ((posX <= rangeMin) || (posX >= rangeMax))
                        facingLeft = !facingLeft;

                    setState(3 + (state % 3));
                }
            }
            break;

        case 3:
        case 4:
        case 5:
            velX = (facingLeft) ? -768 : 768;
            if ((facingLeft && (posX <= rangeMin)) ||
                (!facingLeft && (posX >= rangeMax)) ||
                hasWallAheadLow())
            {
                timer = param2;
                if (!facingLeft)
                    timer = param3;
                setState(0 + (state % 3));
            }
            break;

        case 6:
        case 7:
        case 8:
            // Speed is 768 plus the variant offset 0..2, mirrored for left.
            velX = 768 + state - 6;
            if (facingLeft)
                velX = -velX;

            if (--timer == 0) {
                setState(0 + (state % 3));
                velX = 0;
            }
            return;

        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            if (--timer < 0)
                setState(0 + (state % 3));
            return;

        case 15:
        case 16:
        case 17:
            type = 98;
            break;

        case 18:
        case 19:
        case 20:
            velX = 0;
            if (atFrameEnd() || (GameEngine.player.mode & 0x80) != 0) {
                timer = 30;
                setState(6 + (state % 3));
                facingLeft = posX < GameEngine.player.posX;
            }
            return;

        case 24:
            velX = 0;
            playerTouching = intersects(GameEngine.player.bounds, bounds);
            if (atFrameEnd())
                flags |= 0x40;
            break;

        case 25:
            playerTouching = intersects(GameEngine.player.bounds, bounds);
            // Below speed 768 a constant ±5 acceleration is applied against facing; at speed 192
            // or less the enemy stops into state 26 for 20 ticks.
            if (Math.abs(velX) <= 768)
                accelX = (facingLeft) ? 5 : -5;

            if (Math.abs(velX) <= 192) {
                setState(26);
                timer = 20;
            }

            if (intersects(GameEngine.player.bounds, bounds)) {
                GameEngine.player.type = 98;
                type = 99;
            }
            else {
                GameEngine.player.type = 101;
            }

            if ((facingLeft && posX <= rangeMin) ||
                (!facingLeft && posX >= rangeMax) ||
                hasWallAheadLow())
                setState(24);
            break;

        case 26:
            velX = 0;
            playerTouching = intersects(GameEngine.player.bounds, bounds);
            if (intersects(GameEngine.player.bounds, bounds) && timer <= 0) {
                velX = (facingLeft) ? -768 : 768;
                setState(25);
            }

            timer -= 1;
            break;

        default:
            break;
        }

        // paused is static, so its value is shared across all instances and keeps the last
        // writer's value.
        if (!playerTouching)
            stopAtWall();
        else {
            GameEngine.player.handleEvent(31, 0, 0, null);
        }
    }

    protected final void checkPlayerOverlap()
    {
        switch (state)
        {
        case 3:
            if (stunned)
            {
                timer -= 1;
                if (timer <= 0)
                {
                    endStun();
                    flags |= 0x20;
                    GameEngine.removeActor(this);
                    return;
                }
            }
            else if (intersects(GameEngine.player.bounds, bounds))
            {
                startStun(param3);
                // Guarantees at least one stun tick; the timer is derived as param2/66, e.g. 660
                // gives 10.
                if (stunTimer <= 0)
                    stunTimer = 1;
                timer = param2 / 66;
            }
            break;

        case 4:
            if (GameEngine.player.state != 58 && scores[1] > 0 && intersects(GameEngine.player.bounds, bounds)) {
                // The spawn table holds 4 ints per entry; fields 2 and 3 pass the event ids.
                if (GameEngine.tryEvent(3, 1, GameEngine.spawnTable[GameEngine.spawnIndex * 4 + 2], GameEngine.spawnTable[GameEngine.spawnIndex * 4 + 3])) {
                    GameEngine.cueSound(21);
                }
                else {
                    GameEngine.cueSound(15);
                }
                return;
            }
            break;

        case 8:
            // the flying hero of a kind-3 level never stands on a floor
            if (intersects(GameEngine.player.bounds, bounds) && (onFloor || grabbed != null || GameEngine.player.state == 65 || GameEngine.player.behavior == 25)) {
                GameEngine.player.facingLeft = facingLeft;
                if (facingLeft) {
                    GameEngine.player.flags |= 1;
                }
                else {
                    GameEngine.player.flags &= ~1;
                }

                GameEngine.activate(GameEngine.lookupEntry(param1));
                GameEngine.removeActor(this);
                return;
            }
            break;

        case 10:
            GameEngine.cueSound(12);
            return;

        default:
            break;
        }
    }

    private void checkPlayerContact()
    {
        if (state == 4) {
            updateBounds();
            if (intersects(bounds, GameEngine.player.bounds))
                GameEngine.player.handleEvent(4, 0, 0, this);
        }
        if (atFrameEnd())
            GameEngine.removeActor(this);
    }

    private void updateByBehavior()
    {
        updateBounds();
        switch (behavior)
        {
        case 11:
            updateGuard();
            return;

        case 17:
            updateGunner();
            return;

        case 23:
            updateSpecialState();
            return;

        case 32:
            updateBrute();
            break;

        default:
            break;
        }
    }

    private static boolean areFacingEachOther(Enemy first, Enemy second)
    {
        if ((first.facingLeft != second.facingLeft) && (first.posX > second.posX == first.facingLeft))
            return true;
        return false;
    }

    private void faceTowardPlayer()
    {
        facingLeft = GameEngine.player.posX < posX;
    }

    private boolean tickFreeze()
    {
        if (subtype == -3)
        {
            if (isOnScreen())
                subtype = -2;
            return true;
        }

        if (speedLimit > 0)
            velY = GameEngine.baseY;

        type = GameEngine.player.type;
        // Post-decrement: param2 equal to N freezes the entity for N ticks and sets flag 0x80 on
        // it and its next entity.
        if (param2-- > 0)
        {
            velY = GameEngine.baseY;
            flags |= 0x80;
            if (nextEntity != null)
                nextEntity.flags |= 0x80;
            return true;
        }

        flags &= ~0x80;
        if (nextEntity != null)
            nextEntity.flags &= ~0x80;
        return false;
    }

    private void updateDiver()
    {
        if (!leaving || isOnScreen())
        {
            if (tickFreeze())
                return;

            switch (state)
            {
            case 0:
                if (leaving)
                {
                    velX = 0;
                    velY += 2048;
                }
                else if (rangeMax >= 0)
                {
                    if (Math.abs(posY - (GameEngine.cameraY + rangeMax)) > 10)
                    {
                        if (posY < GameEngine.cameraY + rangeMax)
                        {
                            velY += 2048;
                        }
                        else if (posY > GameEngine.cameraY + rangeMax)
                        {
                            velY -= 2048;
                        }

                        // Guards against division by zero when the sine of angle rangeMin is 0.
                        if (GameEngine.sinOf(rangeMin) != 0)
                            velX = (GameEngine.baseY - velY) * GameEngine.cosOf(rangeMin) / GameEngine.sinOf(rangeMin);
                    }
                    else
                    {
                        velX = 0;
                        // rangeMax = -1 marks the floor offset as reached and switches the entity
                        // to player tracking.
                        rangeMax = -1;
                    }
                }
                else if ((bounds[1] + bounds[3]) >> 1 < GameEngine.player.bounds[1])
                {
                    velY += 2048;
                }
                else if ((bounds[1] + bounds[3]) >> 1 > GameEngine.player.bounds[3])
                {
                    velY -= 2048;
                }
                else
                    setState(3);
                break;

            case 1:
                if (atFrameEnd())
                {
                    timer = 10;
                    setState(3);
                }
                break;

            case 2:
                if (checkTargetsNearby())
                    return;
                break;

            case 3:
                if (timer-- > 0) {
                    facingLeft = posX >= GameEngine.player.posX;
                    if (isBlockedAhead())
                        velX = 0;
                    else
                        velX = ((posX < GameEngine.player.posX) ? -256 : 256);
                }
                else
                {
                    facingLeft = posX < GameEngine.player.posX;

                    if (bounds[2] < GameEngine.player.bounds[0])
                        velX = 256;
                    else if (bounds[0] > GameEngine.player.bounds[2])
                        velX = -256;

                    if (bounds[1] < GameEngine.player.bounds[1])
                        velY += 2048;
                    else if (bounds[3] > GameEngine.player.bounds[3])
                        velY -= 2048;

                    if ((Math.abs(posX - GameEngine.player.posX) < 60) && (Math.abs(posY - GameEngine.player.posY) < 100))
                        setState(4);
                }
                break;

            case 4:
                velX = 0;
                if (frame > 5)
                    velX = (posX - GameEngine.player.posX < 0) ? 768 : -768;

                facingLeft = posX >= GameEngine.player.posX;
                if (altBounds[0] != altBounds[2])
                {
                    if (intersects(GameEngine.player.bounds, altBounds))
                        GameEngine.player.handleEvent(38, 0, 0, this);
                }

                if (atFrameEnd()) {
                    leaving = true;
                    setState(0);
                }
                break;

            default:
                break;
            }

            if (speedLimit > 0 && !checkPlayerHit())
            {
                // With no live hit, the entity goes to state 1 on a collision; with zero health or
                // a hit, it goes to state 2.
                if (checkTargetsNearby())
                    setState(1);
            }
            else
                setState(2);
            resolvePlayerCollision();
            syncTo(true);
        }
        else
            GameEngine.removeActor(this);
    }

    /**
     * The tables are indexed by difficulty 0..2.
     */







    /**
     * State-machine tick for the enemy that uses states 13 to 18: rises,
     * lines up with the player, attacks, reacts to hits and dies.
     */
    private void updateRiser() {
        // Once leaving is set, the actor is removed as soon as it leaves the screen.
        if (leaving && !isOnScreen()) {
            GameEngine.removeActor(this);
            return;
        }
        if (tickFreeze()) {
            return;
        }
        switch (state) {
            case 13:
                // param6 of 2 or more runs the rise: param3 counts the rise ticks and riseBoostTicks
                // the ticks with the 768 offset; when param3 runs out the actor goes to state 15.
                if (param6 >= 2) {
                    if (param3-- > 0) {
                        if (riseBoostTicks-- > 0) {
                            velY = GameEngine.baseY - 768;
                        } else {
                            velY = GameEngine.baseY;
                        }
                    } else {
                        setState(15);
                    }
                } else if (leaving) {
                    velX = 0;
                    velY += 2048;
                } else {
                    if (bounds[2] < GameEngine.player.bounds[0]) {
                        velX = 256;
                    } else if (bounds[0] > GameEngine.player.bounds[2]) {
                        velX = -256;
                    }
                    if (bounds[1] < GameEngine.player.bounds[1]) {
                        velY += 2048;
                    } else if (bounds[3] > GameEngine.player.bounds[3]) {
                        velY -= 2048;
                    }
                    // Within 100 vertical pixels the horizontal direction is reversed, and the
                    // attack (16) starts unless the actor is within 10 pixels horizontally without
                    // touching the player.
                    if (Math.abs(posY - GameEngine.player.posY) < 100) {
                        if (bounds[2] < GameEngine.player.bounds[0]) {
                            velX = -256;
                        } else if (bounds[0] > GameEngine.player.bounds[2]) {
                            velX = 256;
                        }
                        if (Math.abs(posX - GameEngine.player.posX) <= 10 && !Actor.intersects(bounds, GameEngine.player.bounds)) {
                            break;
                        } else {
                            setState(16);
                        }
                    }
                }
                break;
            case 14:
                // Compares the vertical centre ((top + bottom) >> 1) with the player's box and
                // returns to 13 once the centre is inside it.
                if (((bounds[1] + bounds[3]) >> 1) < GameEngine.player.bounds[1]) {
                    velY += 2048;
                } else if (((bounds[1] + bounds[3]) >> 1) > GameEngine.player.bounds[3]) {
                    velY -= 2048;
                } else {
                    setState(13);
                }
                break;
            case 15:
                // Rises at 2560 until it is within rangeMax of GameEngine.cameraY, then resets param6 so
                // state 13 takes the tracking branch instead of rising again.
                if (posY > GameEngine.cameraY + rangeMax) {
                    velY -= 2560;
                } else {
                    setState(14);
                    param6 = 0;
                }
                if (altBounds[0] != altBounds[2] && Actor.intersects(GameEngine.player.bounds, altBounds)) {
                    GameEngine.player.handleEvent(38, 0, 0, this);
                }
                break;
            case 16:
                attached = null;
                velX = 0;
                facingLeft = posX >= GameEngine.player.posX;
                if (altBounds[0] != altBounds[2] && Actor.intersects(GameEngine.player.bounds, altBounds)) {
                    GameEngine.player.handleEvent(38, 0, 0, this);
                }
                if (atFrameEnd()) {
                    leaving = true;
                    setState(13);
                }
                break;
            case 17:
                if (atFrameEnd()) {
                    setState(13);
                    break;
                }
                break;
            case 18:
                if (handleDeath()) {
                    return;
                }
                break;
        }
        // Becomes Actor.target only when within 5 pixels horizontally of the player, above the
        // player, and not dying.
        if (Math.abs(GameEngine.player.posX - posX) >= 5
                || GameEngine.player.posY - posY <= 0
                || state == 18) {
            Actor.target = null;
        } else {
            Actor.target = this;
        }
        // A hit during state 17 does not restart the reaction, and no hit registers while the
        // player is in state 6.
        if (state != 17 && GameEngine.player.state != 6 && checkPlayerHit()) {
            setState(17);
        }
        resolvePlayerCollision();
        // Death comes from spent speedLimit or contact with a target found by checkTargetsNearby,
        // which may also wake a type 28 actor.
        if (speedLimit <= 0 || checkTargetsNearby()) {
            setState(18);
        }
        nextEntity.setState(0);
        syncTo(true);
    }

    /**
     * Looks for an active actor of type 28 (states 0 or 7) or type 12
     * (states 11 or 12) whose bounds overlap this actor's bounds. A type 28
     * actor still in state 0 is switched to state 1.
     */
    private boolean checkTargetsNearby() {
        for (int i = 0; i < GameEngine.actorCount; i++) {
            if (GameEngine.actors[i].behavior == 28
                    && (GameEngine.actors[i].state == 0 || GameEngine.actors[i].state == 7)
                    && Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                // A type 28 actor in state 0 is woken to state 1 by the contact; one already in
                // state 7 is left as is.
                if (GameEngine.actors[i].state == 0) {
                    GameEngine.actors[i].setState(1);
                }
                return true;
            } else if (GameEngine.actors[i].behavior == 12
                    && (GameEngine.actors[i].state == 11 || GameEngine.actors[i].state == 12)
                    && GameEngine.actors[i].bounds != null
                    && Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the death fall: stops vertical motion, slows horizontal motion,
     * clears all motion when the animation ends, and despawns once the actor
     * is far below the view. Returns true if the actor was removed.
     */
    private boolean handleDeath() {
        velY = 0;
        // Horizontal speed halves every tick: 1024 becomes 512, then 256.
        velX >>= 1;
        leaving = true;
        if (atFrameEnd()) {
            accelX = 0;
            accelY = 0;
            velX = 0;
            velY = 0;
            flags |= 64;
        }
        // Only actors with subtype -1 despawn here, at 360 + 67 pixels below GameEngine.cameraY; others stay
        // in place once motion stops.
        if (subtype == -1 && posY > GameEngine.cameraY + GameEngine.HEIGHT + 67) {
            GameEngine.removeActor(this);
            return true;
        }
        return false;
    }

    /**
     * Checks the hero's attack zone (altBounds) against this actor's body and,
     * if hit, reduces speedLimit by 100.
     */
    private boolean checkPlayerHit() {
        if (GameEngine.player.altBounds[0] != GameEngine.player.altBounds[2]
                && Actor.intersects(bounds, GameEngine.player.altBounds)) {
            // Each hit costs 100 speedLimit, so 400 survives four hits and dies on the check after
            // the fourth.
            speedLimit -= 100;
            return true;
        }
        return false;
    }

    /**
     * Prevents the hero from overlapping this actor horizontally: if the hero is
     * on the matching side and in a blocking state, pushes it back outside the
     * actor and zeroes the hero's horizontal motion.
     */
    private void resolvePlayerCollision() {
        if (Actor.intersects(GameEngine.player.bounds, bounds)) {
            if (GameEngine.player.posX <= posX) {
                if (GameEngine.player.state == 3 && GameEngine.player.facingLeft
                        || GameEngine.player.state == 0
                        || GameEngine.player.state == 1
                        || GameEngine.player.state == 7
                        || GameEngine.player.state == 8) {
                    // The hero is pushed only if closer than half its width plus half this actor's
                    // width: with widths 40 and 60 the hero is clamped to posX - 50.
                    if (GameEngine.player.posX > posX - (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 - (this.bounds[2] - this.bounds[0]) / 2) {
                        GameEngine.player.posX = posX - (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 - (this.bounds[2] - this.bounds[0]) / 2;
                    }
                    GameEngine.player.accelX = 0;
                    GameEngine.player.velX = 0;
                }
            } else if (GameEngine.player.posX > posX) {
                if ((GameEngine.player.state == 3 && !GameEngine.player.facingLeft)
                        || GameEngine.player.state == 0
                        || GameEngine.player.state == 1
                        || GameEngine.player.state == 7
                        || GameEngine.player.state == 8) {
                    if (GameEngine.player.posX < posX + (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 + (this.bounds[2] - this.bounds[0]) / 2) {
                        GameEngine.player.posX = posX + (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 + (this.bounds[2] - this.bounds[0]) / 2;
                    }
                    GameEngine.player.accelX = 0;
                    GameEngine.player.velX = 0;
                }
            }
            // The hero is synced on any overlap, even when its state leaves its position
            // unchanged.
            GameEngine.player.syncTo(true);
        }
    }

    /**
     * State-machine tick for the grabbing enemy.
     *   5  — lines up vertically with the player.
     *   6  — hit reaction; then approaches again (8).
     *   7/11 — death fall (delegated to handleDeath).
     *   8  — keeps its distance for a while, then closes in.
     *   9  — wind-up, then lunges at the player.
     *   10 — lunge; grabs the player on contact.
     *   12 — holds the player until released.
     */
    private void updateLunger() {
        if (leaving && !isOnScreen()) {
                GameEngine.removeActor(this);
                return;
            }

            if (tickFreeze()) {
                return;
            }

            boolean realign = false;
            switch (state) {
                case 5:
                    realign = true;
                    break;
                case 6:
                    if (atFrameEnd()) {
                        timer = 10;
                        setState(8);
                    }
                    break;
                case 7:
                case 11:
                    if (handleDeath()) {
                        return;
                    }
                    break;
                case 8:
                    if (timer-- > 0) {
                        facingLeft = posX >= GameEngine.player.posX;
                        if (resolveStuck()) {
                            velX = 0;
                        } else {
                            // While the timer runs the actor backs away from the player at 256,
                            // unless it is stuck.
                            velX = posX < GameEngine.player.posX ? -256 : 256;
                        }
                    } else {
                        facingLeft = posX < GameEngine.player.posX;
                        if (posX < GameEngine.player.posX - 50) {
                            velX = 256;
                        } else if (posX > GameEngine.player.posX + 50) {
                            velX = -256;
                        }
                        realign = true;
                    }
                    break;
                case 9:
                    velX = 0;
                    facingLeft = posX >= GameEngine.player.posX;
                    if (atFrameEnd()) {
                        // Lunge speed covers a quarter of the gap in x256 fixed point: a 100-pixel
                        // gap gives (100 << 8) / 4 = 6400; the vertical speed adds the player's
                        // own velY.
                        velX = (GameEngine.player.posX - posX << 8) / 4;
                        velY = (GameEngine.player.posY - posY << 8) / 4 + GameEngine.player.velY;
                        setState(10);
                        leaving = true;
                    }
                    break;
                case 10:
                    if (atFrameEnd()) {
                        // At the end of the lunge, contact grabs the player (state 12, event 39,
                        // behavior 101); a miss goes straight to the death fall (11).
                        if (Actor.intersects(bounds, GameEngine.player.bounds)) {
                            velX = 0;
                            velY = GameEngine.player.velY;
                            posX = GameEngine.player.posX;
                            posY = GameEngine.player.posY - 8;
                            setState(12);
                            GameEngine.player.handleEvent(39, 0, 0, this);
                            type = 101;
                        } else {
                            velX = 0;
                            setState(11);
                        }
                    }
                    break;
                case 12:
                    saveTag = -98;
                    // While holding, the actor and its attached child are pinned to the player
                    // every tick; attached must be non-null in this state.
                    posX = attached.posX = GameEngine.player.posX;
                    posY = GameEngine.player.posY - 8;
                    attached.posY = GameEngine.player.posY - 85;
                    // Release comes from the charge meter (event 39 with argument 1) or from the
                    // hurt timer running out (player back to state 2); both end in state 11.
                    if (advanceChargeMeter(65568)) {
                        GameEngine.player.handleEvent(39, 1, 0, this);
                        setState(11);
                    } else if (Actor.mashMeter <= 0) {
                        GameEngine.player.setState(2);
                        setState(11);
                    }
            }

            // States 5 and 8 line up vertically with the player before moving on
            if (realign) {
                // Within 30 pixels vertically, state 8 advances to the wind-up (9) and state 5
                // goes to 8.
                if (posY < GameEngine.player.posY - 30) {
                    velY += 2048;
                    setState(5);
                } else if (posY > GameEngine.player.posY + 30) {
                    velY -= 2048;
                    setState(5);
                } else if (state == 8) {
                    setState(9);
                } else {
                    setState(8);
                }
            }

            if (checkPlayerHit()) {
                // A hit during the lunge ends in the death fall; elsewhere it causes the hit
                // reaction.
                if (state == 10) {
                    setState(11);
                } else {
                    setState(6);
                }
            }

            if (speedLimit <= 0) {
                setState(7);
            }

            // During the lunge and after (leaving set), the hero is not pushed back, no target
            // contact is checked, and syncTo gets false.
            if (!leaving) {
                resolvePlayerCollision();
                if (checkTargetsNearby()) {
                    setState(7);
                }
            }

            syncTo(!leaving);

    }

    /**
     * State-machine tick for the carrier-following enemy.
     *   0  — patrols back and forth.
     *   1/2 — waits for the animation, then patrols again.
     *   3  — follows its carrier chain.
     *   4/5 — waits for the animation, then follows again.
     *   6  — rises into view.
     *   7  — wind-up; then follows its carrier chain (8).
     *   8  — follows its carrier chain and hurts the player on contact.
     *   9  — pause after being hit.
     *   10 — death fall; despawns below the view.
     *   11 — fires a projectile toward its facing side.
     *   12 — keeps a spawned child above itself.
     *   13 — holds the player until released.
     */
    private void updateRival() {
        if (!companionFreed || isOnScreen()) {
            if (!tickFreeze()) {
                switch (state) {
                    case 0:
                        if (companionFreed) {
                            velY -= 2048;
                        } else {
                            if (posY < GameEngine.cameraY + 80) {
                                velY += 2048;
                            }

                            if (resolveStuck()) {
                                velX = 0;
                            } else if (timer-- > 0) {
                                // A zero speed is started at 256; otherwise the current direction
                                // is kept until the timer runs out, then it reverses and the timer
                                // restarts at 30.
                                velX = velX == 0 ? 256 : velX;
                            } else {
                                velX = -velX;
                                timer = 30;
                            }
                        }
                        break;
                    case 1:
                        if (atFrameEnd()) {
                            setState(0);
                        }
                        break;
                    case 2:
                        if (atFrameEnd()) {
                            setState(0);
                        }
                        break;
                    case 3:
                        if (companionFreed) {
                            velY = 0;
                            velX = 0;
                        } else {
                            // Only one actor is recorded in GameEngine.companion; taking it over sets
                            // companionMode to 1, which makes the contact tests below pick neither
                            // reaction branch.
                            if (GameEngine.companion != this) {
                                companionMode = 1;
                                GameEngine.companion = this;
                            }

                            if (this.param5 != -1 && this.carrier == null) {
                                this.carrier = GameEngine.findActor(this.param5);
                            }

                            if (this.carrier != null) {
                                if (liftTicks > 0) {
                                    posX = this.carrier.bounds[0];
                                    posY = this.carrier.bounds[1];
                                } else {
                                    // The carrier's param2 is used as the horizontal speed toward
                                    // it; a gap of exactly 0 moves in the negative direction.
                                    velX = this.carrier.posX - posX > 0 ? this.carrier.param2 : -this.carrier.param2;
                                    if (this.carrier.posX - posX != 0) {
                                        // Adds a vertical speed in proportion to the horizontal
                                        // one so the actor heads straight at the carrier; the
                                        // guard keeps the division away from a zero horizontal
                                        // gap. With |velX| 256, dy 50 and dx 100 this adds 128.
                                        velY += Math.abs(velX) * (this.carrier.posY - posY) / Math.abs(this.carrier.posX - posX);
                                    }
                                }
                            }

                            if (this.carrier != null && bounds != null && this.carrier.bounds != null && Actor.intersects(this.carrier.bounds, bounds)) {
                                // On reaching the current carrier, the target moves to that
                                // carrier's own carrier, so the actor walks the chain link by
                                // link; a null next link stops the following.
                                this.carrier = this.carrier.carrier;
                            }
                        }
                        break;
                    case 4:
                        if (atFrameEnd()) {
                            setState(3);
                        }
                        break;
                    case 5:
                        if (atFrameEnd()) {
                            setState(3);
                        }
                        break;
                    case 6:
                        // On entry, or when another phase owned companionMode, the actor is placed 360
                        // below GameEngine.cameraY and claims GameEngine.companion with companionMode = 2; it then rises until
                        // it is within 180 of GameEngine.cameraY.
                        if (GameEngine.companion == null || companionMode != 2) {
                            posY = GameEngine.cameraY + GameEngine.HEIGHT;
                            companionMode = 2;
                            GameEngine.companion = this;
                        }

                        velY -= 2048;
                        if (posY <= GameEngine.cameraY + 180) {
                            setState(7);
                        }
                        break;
                    case 7:
                        if (atFrameEnd()) {
                            speedLimit = 400;
                            setState(8);
                        }
                        break;
                    case 8:
                        if (param5 != -1 && carrier == null) {
                            this.carrier = GameEngine.findActor(param5);
                        }

                        if (this.carrier != null) {
                            this.velX = this.carrier.posX - this.posX > 0 ? this.carrier.param2 : -this.carrier.param2;
                            if (this.carrier.posX - posX != 0) {
                                this.velY += Math.abs(this.velX) * (this.carrier.posY - posY) / Math.abs(this.carrier.posX - posX);
                            }
                        }

                        // A carrier whose param6 is 1 is not passed over on contact, so the actor
                        // stays on that link.
                        if (this.carrier != null && Actor.intersects(this.carrier.bounds, bounds) && this.carrier.param6 != 1) {
                            this.carrier = this.carrier.carrier;
                        }

                        if (altBounds[0] != altBounds[2] && Actor.intersects(GameEngine.player.bounds, altBounds)) {
                            GameEngine.player.handleEvent(38, 0, 0, this);
                        }
                        break;
                    case 9:
                        velY = 0;
                        velX = 0;
                        if (atFrameEnd()) {
                            setState(8);
                        }
                        break;
                    case 10:
                        Actor.globalFlag = true;
                        velY = velY * 3 / 4;
                        velX >>= 1;
                        leaving = true;
                        if (atFrameEnd()) {
                            accelX = 0;
                            accelY = 0;
                            velX = 0;
                            velY = 0;
                            flags |= 64;
                        }

                        if (posY > GameEngine.cameraY + GameEngine.HEIGHT + 67) {
                            GameEngine.companion = null;
                            GameEngine.removeActor(this);
                        }

                        // State 10 returns here, so the speedLimit check, player contact and
                        // syncTo are skipped during the death fall.
                        return;
                    case 11:
                        velX = 0;
                        facingLeft = posX - GameEngine.player.posX < 0;

                        if (altBounds[0] != altBounds[2]) {
                            // A projectile is spawned on every tick the attack zone is non-empty,
                            // not once per animation.
                            createChild(12, 11, 16, 200);
                            Actor.spawned.subtype = -1;
                            Actor.spawned.facingLeft = facingLeft;
                            // The precedence of >> is below +, so this is the midpoint of the
                            // attack zone: (left + right) / 2.
                            Actor.spawned.posX = altBounds[0] + altBounds[2] >> 1;
                            Actor.spawned.posY = altBounds[1] + altBounds[3] >> 1;
                            Actor.spawned.velX = facingLeft ? 1280 : -1280;
                            Actor.spawned.velY = velY;
                            Actor.spawned.updateBounds();
                            Actor.spawned.flags |= 16;
                            GameEngine.addActor(Actor.spawned);
                        }

                        if (atFrameEnd()) {
                            facingLeft = false;
                            setState(8);
                        }
                        break;
                    case 12:
                        velX = 0;
                        facingLeft = posX - GameEngine.player.posX < 0;
                        if (attached == null) {
                            spawnChild(14, 13, 8, 302);
                        }

                        if (attached != null) {
                            attached.facingLeft = false;
                            attached.posX = posX;
                            attached.posY = posY - 100;
                        }

                        if (atFrameEnd()) {
                            attached = null;
                            setState(11);
                        }
                        break;
                    case 13:
                        if (advanceChargeMeter(65568)) {
                            GameEngine.player.setState(12);
                            speedLimit -= 100;
                            setState(9);
                            releaseLink();
                        } else if (Actor.mashMeter <= 0) {
                            GameEngine.player.setState(0);
                            setState(11);
                        }
                }

                // Death spawns a type 28 child at the attack-zone centre and switches to state 10
                // in the same tick.
                if (speedLimit <= 0) {
                    createChild(28, 28, 15, 201);
                    Actor.spawned.subtype = -1;
                    Actor.spawned.posX = altBounds[0] + altBounds[2] >> 1;
                    Actor.spawned.posY = altBounds[1] + altBounds[3] >> 1;
                    Actor.spawned.velX = 0;
                    Actor.spawned.velY = velY;
                    Actor.spawned.updateBounds();
                    Actor.spawned.flags |= 16;
                    GameEngine.addActor(Actor.spawned);
                    setState(10);
                } else {
                    // The grab reaction (13) needs companionMode 2 and state 12; the knock-back (velX
                    // 3840, player state 13) needs companionMode 0 and is skipped while already in state
                    // 1.
                    if (companionMode == 2 && Actor.intersects(GameEngine.player.altBounds, bounds) && state == 12) {
                        setState(13);
                        GameEngine.player.handleEvent(41, 0, 0, this);
                    } else if (companionMode == 0 && Actor.intersects(GameEngine.player.altBounds, bounds) && state != 1) {
                        GameEngine.player.velX = GameEngine.player.posX < posX ? -3840 : 3840;
                        GameEngine.player.setState(13);
                        setState(1);
                    }

                    resolvePlayerCollision();

                    syncTo(true);
                }
            }
        } else {
            // Off screen while companionFreed is set, the flag is cleared and the actor removed
            // along with the GameEngine.companion claim.
            companionFreed = false;
            GameEngine.removeActor(this);
            GameEngine.companion = null;
        }
    }

    /**
     * State-machine tick for the enemy using states 58 to 70:
     *   58/69 — waits; attaches a child and holds once the player is in range.
     *   59 — turns toward the player, then dashes (62).
     *   60/65 — releases the player's link when the animation ends.
     *   61 — finished; stops moving.
     *   62 — dashes toward the player.
     *   63/67 — recovers, then waits again.
     *   64/68 — holds; after the timer aims and launches the shared GameEngine.cursor actor.
     *   66 — steps back, then dashes again.
     *   70 — falls until it lands on tile 20.
     */
    private void updateGunner() {
        // mode defaults to 1 each tick; the waiting states reset it to 0 below.
        mode = 1;
        switch (state) {
            case 58:
                attached = null;
                // falls through
            case 69:
                mode = 0;
                timer = 15;
                velX = 0;

                if (isInStrikeRange()) {
                    if (state == 69) {
                        attachMarker(10, facingLeft, posX, posY);
                        setState(68);
                    } else {
                        attachMarker(9, facingLeft, posX, posY);
                        setState(64);
                    }
                }
                break;

            case 59:
                attached = null;
                velX = 0;
                facingLeft = GameEngine.player.posX - posX < 0;
                // Both the left and right bottom corners must stand over tiles below 12 one row
                // above the feet (24-pixel tiles) before the step back is applied; otherwise velX
                // stays 0.
                if (GameEngine.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) < 12 && GameEngine.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
                    velX = facingLeft ? 768 : -768;
                }
                if (atFrameEnd()) {
                    setState(62);
                }
                break;

            case 60:
            case 65:
                velX = 0;
                if (atFrameEnd()) {
                    GameEngine.player.releaseLink();
                    setState(61);
                    if (param4 == 1) {
                        createChild(16, 15, 0, 201);
                        Actor.spawned.facingLeft = false;
                        Actor.spawned.fixedX = posX - 70 << 8;
                        Actor.spawned.fixedY = posY - 30 << 8;
                        Actor.spawned.posX = posX - 70;
                        Actor.spawned.posY = posY - 30;
                        Actor.spawned.accelY = 0;
                        Actor.spawned.accelX = 0;
                        Actor.spawned.velY = 0;
                        Actor.spawned.velX = 0;
                        Actor.spawned.updateBounds();
                        GameEngine.addActor(Actor.spawned);
                    }
                }
                // States 60, 65 and 61 return before the fall, hit and push checks at the end of
                // this method.
                return;

            case 61:
                releaseLink(); 
                velY = 0;
                velX = 0;
                flags |= 64;

                return;

            case 62:
                snapToFloor(true);
                facingLeft = GameEngine.player.posX - posX > 0;
                velX = facingLeft ? -2048 : 2048;
                // The dash ends when the player is 144 or more pixels away or the way ahead is not
                // clear, returning to the waiting state 58 facing the player.
                if (Math.abs(GameEngine.player.posX - posX) >= 144 || hasWallAheadLow() || !hasFloorAhead()) {
                    facingLeft = GameEngine.player.posX - posX < 0;
                    velX = 0;
                    setState(58);
                }
                break;

            case 63:
            case 67:
                if (atFrameEnd()) {
                    mode = 0;
                    timer = 15;
                    if (state == 67) {
                        setState(69);
                    } else {
                        setState(58);
                    }
                    GameEngine.player.releaseLink();
                }
                break;

            case 64:
            case 68:
                if (!isInStrikeRange()) {
                    mode = 0;
                    if (state == 68) {
                        setState(69);
                    } else {
                        setState(58);
                    }
                    GameEngine.player.releaseLink();
                } else if (Math.abs(GameEngine.player.posX - posX) < 48 && !hasWallBehindLow() && hasFloorBehind()) {
                    facingLeft = GameEngine.player.posX - posX < 0;
                    setState(66);
                }

                timer--;
                if (atFrameEnd()) {
                    flags |= 64;
                }

                // The shared GameEngine.cursor actor is launched only when its flag 128 is set, which is
                // cleared below; while another launcher holds it, this actor keeps waiting even
                // after its timer runs out.
                if (timer <= 0 && (GameEngine.cursor.flags & 128) != 0) {
                    if (state == 68) {
                        setState(67);
                    } else {
                        setState(63);
                    }
                    // Clearing flag 64 here undoes the hold set at the end of the animation, so
                    // the recovery state can animate.
                    flags &= ~64;
                    // Adding both edges and shifting left by 7 gives the centre times 256 in one
                    // step: edges 100 and 140 give 240 << 7 = 30720, which is 120 << 8.
                    Actor.targetX = altBounds[0] + altBounds[2] << 7;
                    Actor.targetY = altBounds[1] + altBounds[3] << 7;
                    // The probe sits at the left view edge when the player is to the left, else
                    // 648 pixels to the right of GameEngine.cameraX, both in the same x256 fixed point as
                    // targetX.
                    Actor.scanX = GameEngine.player.posX - posX < 0 ? GameEngine.cameraX << 8 : GameEngine.cameraX + 648 << 8;
                    Actor.scanY = altBounds[1] + altBounds[3] << 7;
                    GameEngine.cursor.facingLeft = facingLeft;
                    GameEngine.cursor.fixedX = Actor.targetX;
                    GameEngine.cursor.fixedY = Actor.targetY;
                    GameEngine.cursor.posX = Actor.targetX >> 8;
                    GameEngine.cursor.posY = Actor.targetY >> 8;
                    GameEngine.cursor.flags &= ~128;
                    // The angle from the launch point to the probe point is shifted by -30 + 10
                    // and divided by 20, so each frame index covers a 20-unit sector; for example
                    // an angle of 90 gives (90 - 20) / 20 = 3.
                    GameEngine.cursor.frame = (GameEngine.angleTo(Actor.scanX - Actor.targetX, Actor.scanY - Actor.targetY) - 30 + 10) / 20;
                    GameEngine.cursor.updateBounds();
                }
                break;

            case 66:
                attached = null;
                snapToFloor(true);
                velX = facingLeft ? 512 : -512;
                GameEngine.player.releaseLink();
                if (atFrameEnd()) {
                    facingLeft = GameEngine.player.posX - posX > 0;
                    setState(62);
                }
                break;

            case 70:
                attached = null;
                // The fall ends only on tile id 20 directly below; any other tile keeps the actor
                // in state 70.
                if (GameEngine.tileAt(posX / 24, posY / 24 + 1) == 20) {
                    setState(61);
                    accelY = 0;
                    velY = 0;
                }
                break;
        }

        // Any tile id below 12 under the actor's own cell starts the fall; state 70 is excluded so
        // the fall is not restarted every frame and velY is not reset to 5120.
        if (GameEngine.tileAt(posX / 24, posY / 24) < 12 && state != 70) {
            setState(70);
            velX = 0;
            accelY = 1536;
            velY = 5120;
        }

        if (handleHit()) {
            // When handleHit reports a hit, the player's speedLimit is set to 3 and the remaining
            // push and trigger steps are skipped this tick.
            GameEngine.player.speedLimit = 3;
            return;
        }
        if (GameEngine.companion == null) {
            flags |= 16;
        }
        pushAside();
        triggerIfHeroOn(65);
    }

    /**
     * Applies this actor's attack to the hero. If the hero's bounds intersect
     * this actor's attack zone while it is in an attacking state (45/10/15),
     * it sends event 4, or event 20 when the hero is in state 51 or 25.
     */
    private void checkAttackHit() {
        // Only states 45, 10 and 15 pass this guard, so the nested state == 7 test can never be
        // true here and setWaitTimer(3) is never reached from this path.
        if ((state == 45 || state == 10 || state == 15) && waitTimer == 0 && altBounds[0] != altBounds[2] && Actor.intersects(GameEngine.player.bounds, altBounds)) {
            if (state == 7 && waitTimer == 0) {
                setWaitTimer(3);
            }

            if (GameEngine.player.state != 51 && GameEngine.player.state != 25) {
                GameEngine.player.handleEvent(4, attackPower, 0, this);
            } else {
                GameEngine.player.handleEvent(20, attackPower, 0, this);
            }
        }
    }

    /**
     * Per-frame approach decision. Measures the distance to the waypoint, if one
     * is set, or else to the player, and picks the next state from attackChoice
     * and the timer; gives up and returns to its idle states once the player
     * stays out of reach too long or the actor leaves the screen.
     */
    private void updateMovement() {
        flags |= 16;
        GameEngine.holdTimer = 60;
        faceTowardPlayer();

        int dx;
        int dy;
        // A waypoint of 0 means none is set; reaching it within 12 pixels clears it and drops to
        // state 2.
        if (waypointX != 0) {
            dx = Math.abs(waypointX - posX);
            dy = Math.abs(waypointY - posY);
            facingLeft = waypointX < posX;
            if (dx < 12) {
                waypointY = waypointX = 0;
                GameEngine.holdTimer = 0;
                mode = 0;
                setState(2);
            }
        } else {
            dx = Math.abs(GameEngine.player.posX - posX);
            dy = Math.abs(GameEngine.player.posY - posY);
        }

        // In attackChoice 0 a player beyond 360 horizontally or 50 vertically starts a 60-tick
        // give-up timer; when it expires or the actor leaves the screen, it returns to an idle
        // state picked by flag and whether the state is 38 or above.
        if (attackChoice == 0 && (dx > 360 || dy > 50)) {
            if (timer == 0) {
                timer = 60;
                if (state >= 38) {
                    setState(42);
                } else {
                    setState(23);
                }
            } else {
                timer--;
                if (timer <= 0 || !isOnScreen()) {
                    flags &= ~16;
                    GameEngine.holdTimer = 0;
                    mode = 0;
                    if (flag) {
                        setState(state >= 38 ? 38 : 3);
                    } else {
                        setState(state >= 38 ? 40 : 2);
                    }
                    flag = false;
                }
            }
            return;
        }

        if (attackChoice == 6) {
            if (state >= 38) {
                setState(42);
                if (timer-- < 0) {
                    setState(45);
                }
            } else {
                setState(23);
                if (timer-- <= 0) {
                    startCloseAttack(14, 9, param6);
                }
            }
            return;
        }
        if (attackChoice == 5) {
            // attackPower rises by one each tick in this mode and is raised to at least 1.
            if (attackPower++ <= 0) {
                attackPower = 1;
            }
            if (state >= 38) {
                if (timer-- < 0) {
                    setState(45);
                } else {
                    setState(42);
                }
            } else if (timer-- < 0) {
                startCloseAttack(14, 9, param6);
            } else {
                setState(23);
            }
            return;
        }
        if (attackChoice == 2) {
            if (state >= 38) {
                if (timer-- <= 0) {
                    setState(41);
                }
            } else if (timer-- <= 0) {
                setState(22);
            }
            return;
        }
        if (attackChoice == 1) {
            if (state >= 38) {
                setState(41);
            } else {
                setState(4);
            }
        }
    }

    /**
     * Returns true when the way ahead is not clear (hasWallAheadLow, or not
     * hasFloorAhead), or when the actor's position, in tiles, is past the
     * given limit on the side it faces.
     *
     * @param limitLeft limit checked while facing left
     * @param limitRight limit checked while facing right
     */
    private boolean shouldRetreat(int limitLeft, int limitRight) {
        if (hasWallAheadLow() || !hasFloorAhead()) {
            return true;
        }
        // The offset from param2 is measured in 24-pixel tiles; integer division rounds toward
        // zero, so an offset of -47 counts as -1.
        if ((posX - param2) / 24 < -limitLeft && facingLeft || (posX - param2) / 24 > limitRight && !facingLeft) {
            return true;
        }
        return false;
    }

    /**
     * Sets the horizontal speed from the facing direction and switches state:
     * to one of the given states when altStates is set, else to 15 or 10.
     *
     * @param firstState state used when param6 is 1
     * @param secondState state used otherwise
     * @param param6 selects between the two states
     */
    private void startCloseAttack(int firstState, int secondState, int param6) {
        velX = facingLeft ? -2048 : 2048;
        // Nothing else sets altStates: the close attack alternates between the strike and the
        // charge.
        altStates = !altStates;
        if (altStates) {
            // param6 here is the argument, not the field, and only 1 selects the first state.
            setState(param6 == 1 ? firstState : secondState);
        } else {
            setState(param6 == 1 ? 15 : 10);
        }
    }


	private void updateGuard() {
		this.velX = 0;
		boolean knockedDown = false;
		boolean checkAttack = true;
		boolean canBlock = false;
		boolean canTakeHit = false;
		boolean canEvade = false;
		if (!this.isFacingTo(GameEngine.player)) {
			canEvade = true;
			canTakeHit = true;
		}
		this.attackChoice = this.chooseAttack();
		switch (this.state) {
		case 0:
		case 43:
		case 55:
			if (this.attached != null) {
				this.attached = null;
			}
			this.velX = 0;
			this.velY = 0;
			this.mode = 2;
			return;

		case 1:
		case 26:
		case 51:
			if (this.mode == 0) {
				this.facingLeft = GameEngine.player.posX - this.posX > 0;
			}
			if (this.state == 26) {
				this.velX = this.facingLeft ? 2048 : -2048;
			} else {
				this.velX = this.facingLeft ? 2048 : -2048;
			}
			if (this.atFrameEnd()) {
				// States 26 and 51 fall under this test too; only 51 is 38 or higher, so it goes
				// to 52 and the others go to 25.
				if (this.state >= 38) {
					this.setState(52);
					return;
				}
				this.setState(25);
			}
			return;

		case 2:
		case 3:
		case 38:
		case 40:
			this.mode = 0;
			if (this.state == 3 || this.state == 38) {
				this.flag = true;
				this.velX = this.facingLeft ? -512 : 512;
				this.timer = 20;
			}
			// timer counts down ticks of retreat before the enemy turns around and resets it to
			// 20.
			if (this.flag && this.shouldRetreat(this.rangeMin, this.rangeMax)) {
				if (this.state >= 38) {
					this.setState(40);
				} else {
					this.setState(2);
				}
				if (this.timer > 0) {
					this.timer--;
				} else {
					this.timer = 20;
					if (this.state >= 38) {
						this.setState(38);
					} else {
						this.setState(3);
					}
					this.facingLeft = !this.facingLeft;
				}
			}
			canEvade = true;
			if (this.attackChoice == 6
					&& (GameEngine.player.state == 27 || GameEngine.player.state == 25 || GameEngine.player.state == 51
							|| GameEngine.player.state == 43)
					&& GameEngine.player.bounds[3] < this.bounds[1] + this.bounds[3] >> 1) {
				if (this.param4 == 0) {
					GameEngine.player.setState(110);
					this.velY = 0;
					this.velX = 0;
					GameEngine.player.posY = this.bounds[1];
					// Centres the hero on the enemy's top edge; the pixel position is copied into
					// the 8-bit fixed-point fields so the next physics step starts from it (posX
					// 100 gives fixedX 25600).
					GameEngine.player.posX = this.bounds[0] + this.bounds[2] >> 1;
					GameEngine.player.fixedY = GameEngine.player.posY << 8;
					GameEngine.player.fixedX = GameEngine.player.posX << 8;
					this.setState(24);
				}
				checkAttack = false;
			}
			if (this.state != 24 && (this.hurt || !this.tryAttack(GameEngine.player))
					&& (GameEngine.companion == null
							|| GameEngine.companion.state != 23 && GameEngine.companion.state != 29
							|| !this.tryAttack(GameEngine.companion))) {
				break;
			}
			this.mode = 1;
			break;

		case 4:
		case 22:
		case 41:
			this.snapToFloor(true);
			canTakeHit = true;
			canEvade = false;
			canBlock = true;
			if (this.state == 4) {
				this.velX = this.facingLeft ? -2048 : 2048;
			} else {
				this.velX = this.facingLeft ? -512 : 512;
			}
			if (Actor.intersects(GameEngine.player.bounds, this.bounds)) {
				this.timer = 3;
				if (this.state >= 38) {
					this.setState(42);
					break;
				}
				this.setState(23);
				break;
			}
			this.updateMovement();
			break;

		case 5:
		case 39:
			Actor.lastNear = this;
			canTakeHit = true;
			canBlock = true;
			if (this.atFrameEnd()) {
				if (this.counterAttack != 0) {
					this.setState(4);
				}
				this.timer = 0;
				this.updateMovement();
			}
			break;

		case 6:
			if (debugMode) {
				paused3 = false;
				GameEngine.cueSound(13);
				GameEngine.hintTimer = 0;
			}
			this.mode = 1;
			// Pushes the enemy only when both bottom corners have a free tile (below 12) in the
			// row above its feet.
			if (GameEngine.tileAt(this.bounds[0] / 24, this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24, this.bounds[3] / 24 - 1) < 12) {
				this.velX = this.facingLeft ? 768 : -768;
			}
			if (this.atFrameEnd()) {
				this.attached = null;
				this.setState(23);
			}
			break;

		case 7:
		case 10:
		case 15:
		case 45:
			checkAttack = true;
			canTakeHit = true;
			canEvade = false;
			canBlock = true;
			// Both branches are 0, so velX is always cleared.
			this.velX = this.facingLeft ? 0 : 0;
			if (Actor.intersects(GameEngine.player.bounds, this.altBounds) && GameEngine.player.state == 8
					&& GameEngine.player.isFacingTo(this) && GameEngine.isKeyHeld(49412)) {
				GameEngine.player.handleEvent(34, 0, 0, this);
				this.grabIndex = -1;
				Actor.grabber = this;
				if (this.state == 45) {
					this.setState(53);
				} else if (this.state == 10) {
					this.setState(18);
				} else {
					this.setState(19);
				}
			}
			if (this.atFrameEnd()) {
				this.releaseLink();
				if (this.state >= 38) {
					this.setState(42);
				} else {
					this.setState(23);
				}
				this.timer = 20;
			}
			break;

		case 9:
		case 14:
			canTakeHit = true;
			// The child at 13 is spawned once; after that attached is no longer null, which makes
			// the hero-launch check below reachable.
			if (this.attached == null && Math.abs(this.posX - GameEngine.player.posX) < 80
					&& this.frame >= 6) {
				if (GameEngine.isEventPending(1)) {
					GameEngine.completeEvent(1);
					if (GameEngine.tryEvent(0, 0, 54, -1)) {
						GameEngine.cueSound(21);
					}
				}
				this.spawnChildAt(13, 45);
			}
			if (this.attached != null && Math.abs(this.posX - GameEngine.player.posX) < 80
					&& GameEngine.player.state != 69 && GameEngine.player.state != 70 && GameEngine.player.state != 51
					&& GameEngine.player.state != 133 && GameEngine.actionPressed()
					&& Actor.selectedItem == 0) {
				if (!GameEngine.player.isFacingTo(this)) {
					GameEngine.player.facingLeft = !GameEngine.player.facingLeft;
				}
				GameEngine.player.velX = GameEngine.player.facingLeft ? -2560 : 2560;
				this.releaseLink();
				this.spawnChildAt(14, 45);
				GameEngine.player.setState(this.param6 == 0 ? 131 : 132);
				this.setState(this.param6 == 0 ? 12 : 13);
				return;
			}
			if (this.atFrameEnd()) {
				this.spawnChildAt(15, 45);
				if (this.state == 9) {
					this.setState(10);
					break;
				}
				this.setState(15);
			}
			break;

		case 12:
		case 13:
			this.snapToFloor(true);
			if (this.frame >= 6) {
				this.releaseLink();
				GameEngine.player.posX = this.posX;
				GameEngine.player.posY = this.posY;
			} else {
				GameEngine.player.velX = GameEngine.player.facingLeft ? -4608 : 4608;
			}
			// Pressing this key during the carry drops the hero early and knocks this enemy down
			// (state 20).
			if (GameEngine.isKeyPressed(65568)) {
				GameEngine.playSfx(14);
				this.releaseLink();
				this.spawnChildAt(19, 45);
				this.speedLimit = 0;
				this.setState(20);
				GameEngine.player.handleEvent(6, 130, this.posX, this);
				GameEngine.player.releaseLink();
				return;
			}
			if (this.atFrameEnd()) {
				this.releaseLink();
				this.spawnChildAt(20, 45);
				this.startCloseAttack(15, 10, this.param6);
				GameEngine.player.setState(10);
				GameEngine.player.releaseLink();
				return;
			}
			break;

		case 44:
			this.mode = 1;
			if (GameEngine.player.state != 10) {
				GameEngine.player.setState(10);
			}
			if (this.atFrameEnd()) {
				// No break here: after state 44 the code falls into case 16, so updateMovement
				// also runs once the frame ends.
				this.setState(42);
			}

		case 16:
			if (this.atFrameEnd()) {
				this.updateMovement();
			}
			break;

		case 17:
			GameEngine.player.setState(10);
			if (this.atFrameEnd()) {
				this.setState(23);
			}
			break;

		case 18:
		case 19:
		case 53:
			this.snapToFloor(true);
			canTakeHit = true;
			this.timer = 20;
			if (!this.hasWallBehindLow()) {
				this.velX = this.facingLeft ? 768 : -768;
			}
			if (this.atFrameEnd()) {
				if (this.state == 53) {
					this.setState(42);
					break;
				}
				this.setState(23);
			}
			break;

		case 20:
		case 49:
			canEvade = true;
			if (this.atFrameEnd()) {
				this.releaseLink();
				knockedDown = true;
				if (this.state == 49) {
					this.setState(43);
					break;
				}
				if (GameEngine.tileAt(this.posX / 24, this.posY / 24) == 19) {
					this.setState(1);
				} else {
					this.setState(0);
				}
			} else {
				return;
			}
			break;

		case 21:
			if (this.atFrameEnd()) {
				knockedDown = true;
				if (GameEngine.tileAt(this.posX / 24, this.posY / 24) == 19) {
					this.setState(1);
				} else {
					this.facingLeft = !this.facingLeft;
					this.setState(0);
				}
			} else {
				return;
			}
			break;

		case 23:
		case 42:
			this.snapToFloor(true);
			this.releaseLink();
			// Keeps sliding only while two free rows sit above both bottom corners.
			if (GameEngine.tileAt(this.bounds[0] / 24,
					this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24,
							this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[0] / 24,
							this.bounds[3] / 24 - 2) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24,
							this.bounds[3] / 24 - 2) < 12) {
				this.velX = this.facingLeft ? 512 : -512;
			}
			canTakeHit = true;
			canEvade = false;
			this.updateMovement();
			canBlock = false;
			break;

		case 24:
			canEvade = true;
			GameEngine.holdTimer = 60;
			GameEngine.player.velX = GameEngine.player.velY = 0;
			GameEngine.player.posY = this.bounds[1];
			GameEngine.player.posX = this.bounds[0] + this.bounds[2] >> 1;
			GameEngine.player.fixedY = GameEngine.player.posY << 8;
			GameEngine.player.fixedX = GameEngine.player.posX << 8;
			break;

		case 25:
		case 52:
			this.attached = null;
			this.velX = 0;
			this.accelY = 1536;
			this.velY = 5120;
			Actor.lastNear = null;
			if (GameEngine.player.mode <= 1) {
				GameEngine.holdTimer = 0;
			}
			// Falling state: every frame this resets gravity and downward speed, so the fall
			// restarts each tick until a floor tile is found.
			if (GameEngine.tileAt(this.posX / 24, this.posY / 24) >= 18
					|| GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18
					|| GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
				// Floor tiles (18 or higher) may sit up to two rows below; the enemy is moved down
				// onto the first one found before snapping.
				if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 18) {
					if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18) {
						this.posY += 24;
					} else if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
						this.posY += 48;
					}
				}
				// Snaps to the top of the landing tile row plus one pixel, e.g. posY 53 becomes
				// 49.
				this.posY = this.posY / 24 * 24 + 1;
				this.accelY = 0;
				this.accelX = 0;
				this.velY = 0;
				this.velX = 0;
				if (this.state >= 38) {
					this.setState(43);
				} else {
					this.setState(0);
				}
				this.timer = 10;
			}
			// Tile value 2 or a blocked way ahead also ends the fall, but without snapping posY.
			if (this.isBlockedAhead() || GameEngine.tileAt(this.posX / 24, this.posY / 24) == 2) {
				this.velY = 0;
				this.accelY = 0;
				if (this.state >= 38) {
					this.setState(43);
				} else {
					this.setState(0);
				}
				this.timer = 10;
			}
			return;

		case 27:
		case 56:
			this.attached = null;
			// Picks a facing from the solid tiles on either side; with neither side solid it turns
			// around and starts falling.
			if (GameEngine.tileAt(this.bounds[0] / 24, this.posY / 24) >= 12) {
				this.facingLeft = true;
			} else {
				if (GameEngine.tileAt(this.bounds[2] / 24, this.posY / 24) < 12) {
					this.facingLeft = !this.facingLeft;
					if (this.state >= 38) {
						this.setState(52);
						return;
					}
					this.setState(25);
					return;
				}
				this.facingLeft = false;
			}
			// altBounds with equal left and right edges mean the hero has no active hit box.
			if (GameEngine.player.altBounds[0] != GameEngine.player.altBounds[2]
					&& Actor.intersects(this.bounds,
							GameEngine.player.altBounds)) {
				if (this.state >= 38) {
					this.setState(51);
					return;
				}
				this.setState(1);
				return;
			}
			if (this.atFrameEnd()) {
				if (this.attackChoice == 0) {
					GameEngine.holdTimer = 0;
					this.velX = this.facingLeft ? -512 : 512;
					if (this.state >= 38) {
						this.setState(38);
						break;
					}
					this.setState(3);
					break;
				}
				this.velX = this.facingLeft ? -512 : 512;
				if (this.state >= 38) {
					this.setState(41);
					break;
				}
				this.setState(22);
			}
			break;

		case 28:
			if (this.carrier == null && this.param5 != -1) {
				this.carrier = GameEngine.findActor(this.param5);
			}
			// carrier must be non-null here; if param5 is -1 and no carrier was set, this
			// dereference fails.
			this.carrier.velX = this.velX = this.facingLeft ? -1024 : 1024;
			this.carrier.setState(23);
			if (!this.carrier.hasFloorBelow()) {
				this.carrier.setState(10);
				this.carrier.velY = 2560;
				this.linkTo(null);
				this.facingLeft = !this.facingLeft;
				this.setState(3);
			}
			break;

		case 30:
			if (GameEngine.player.mode <= 1) {
				GameEngine.holdTimer = 0;
			}

			this.snapToFloor(true);
			this.velX = this.facingLeft ? -2048 : 2048;
			// Post-decrement: param2 is compared before it drops, so the dash lasts param2 + 2
			// ticks (3 gives 5).
			if (this.param2-- < 0) {
				this.setState(57);
			}

			if (Actor.intersects(GameEngine.player.bounds, this.altBounds)) {
				this.setState(57);
				GameEngine.player.handleEvent(4, 0, 0, this);
			}

			if (Actor.intersects(GameEngine.player.bounds, this.bounds) && GameEngine.isKeyPressed(65568)) {
				GameEngine.player.setState(156);
				this.setState(31);
			}

			return;

		case 31:
			this.velX = this.facingLeft ? 2048 : -2048;

		case 57:
			if (Actor.intersects(this.bounds, GameEngine.player.bounds)) {
				GameEngine.player.handleEvent(4, 0, 0, this);
			}

		case 54:
			if (this.atFrameEnd()) {
				GameEngine.holdTimer = 0;
				this.setState(55);
			}
			return;

		case 32:
			this.posY = this.bounds[1] / 24 * 24 + 12;
			if (GameEngine.tileAt(this.posX / 24, this.posY / 24) == 5) {
				this.velX = this.facingLeft ? -768 : 768;
			} else {
				this.setState(33);
			}
			if (Math.abs(this.posX - GameEngine.player.posX) < 80) {
				this.setState(34);
			}
			return;

		case 33:
			this.pushAside();
			if (this.carrier == null && this.param5 != -1) {
				this.linkTo(GameEngine.findActor(this.param5));
			}
			this.alignToCarrier();
			if (!this.checkHeroBump() && !this.hitHeroIfOverlapping()) {
				if (this.timer-- < 0) {
					if (this.isInStrikeRange()) {
						this.setState(34);
					}
				}
			}
			return;

		case 34:
			this.pushAside();
			this.alignToCarrier();
			if (!this.checkHeroBump() && !this.hitHeroIfOverlapping()) {
				if (this.atFrameEnd()) {
					this.timer = 15;
					this.setState(33);
				}
				if (Actor.intersects(this.altBounds, GameEngine.player.bounds)) {
					GameEngine.player.handleEvent(4, 0, 0, this);
				}
			}
			return;

		case 35:
			this.alignToCarrier();
			if (this.atFrameEnd()) {
				if (this.speedLimit <= 0) {
					this.setState(25);
					this.linkTo(null);
				} else {
					this.setState(33);
				}
			}
			return;

		case 36:
			if (this.atFrameEnd()) {
				this.setState(25);
			}
			return;

		case 46:
		case 47:
			if (!this.hasWallBehindLow() && this.hasFloorBehind()) {
				this.velX = this.facingLeft ? 1792 : -1792;
			}
			if (this.atFrameEnd()) {
				this.setState(41);
			}
			break;

		case 48:
			canEvade = true;
			if (this.atFrameEnd()) {
				this.setState(47);
				this.releaseLink();
			}
			break;

		case 50:
			if (GameEngine.player.altBounds[0] != GameEngine.player.altBounds[2]
					&& Actor.intersects(this.bounds,
							GameEngine.player.altBounds)) {
				GameEngine.player.setWaitTimer(2);
			}
			if (GameEngine.tileAt(this.bounds[0] / 24,
					this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24,
							this.bounds[3] / 24 - 1) < 12) {
				this.velX = this.facingLeft ? 3072 : -3072;
			}
			if (this.atFrameEnd()) {
				this.setState(42);
			}
			break;

		default:
			break;
		}

		if (this.prevState == 6) {
			this.attached = null;
		}
		// Overlap with any type-4 actor in state 80 knocks the enemy down, unless it is already
		// down or was knocked down this tick.
		if (this.overlapsObjectOfType(4, 80)
				&& this.state != 20 && !knockedDown) {
			this.speedLimit = 0;
			knockedDown = true;
			this.setState(20);
		}
		// Runs after every state: with no solid tile (12 or higher) at the enemy's or the next
		// lower row, the enemy starts falling, except in state 37.
		if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 12
				&& GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) < 12
				&& this.state != 37) {
			if (this.state >= 38) {
				this.setState(56);
			} else {
				this.setState(27);
			}
		}
		// A knocked-down enemy skips block, evade, hit and attack checks for this tick.
		if (knockedDown) {
			Actor.lastNear = null;
			if (GameEngine.player.mode <= 1) {
				GameEngine.holdTimer = 0;
			}
			return;
		}
		// Block is tried before evade/hit, so a successful block suppresses damage this tick.
		if (canBlock && this.tryBlock()) {
			return;
		}
		// Evade is tried before taking a hit; either one caps the hero's speedLimit at 3.
		if (canEvade && this.tryPlayerGrab() || canTakeHit && this.handleHit()) {
			GameEngine.player.speedLimit = 3;
			return;
		}
		if (checkAttack) {
			this.checkAttackHit();
		}
		if (this.mode == 0) {
			// -17 clears bit 16, the bit set in the other branches.
			this.flags &= -17;
			if (GameEngine.player.mode > 2 && this.isInStrikeRange()) {
				GameEngine.player.handleEvent(32, 0, 0, this);
			}
		} else if ((GameEngine.player.state >= 119 && GameEngine.player.state <= 121)
				|| !GameEngine.player.isFacingTo(this)
				|| this.state < 38
				|| !Actor.intersects(GameEngine.player.bounds, this.bounds)) {
			this.flags |= 16;
			if (GameEngine.player.mode <= 1 && GameEngine.player.isFacingTo(this)
					&& this.attackChoice != 0) {
				GameEngine.player.handleEvent(32, 0, 0, this);
			}
		} else {
			this.spawnAt(1, this.posX, this.bounds[1] - 45);
			if (GameEngine.actionPressed()) {
				this.attached = null;
				// cx is the horizontal midpoint of the bounds, e.g. 96 and 120 give 108.
				int cx = this.bounds[0] + this.bounds[2] >> 1;
				int cy = this.bounds[1];
				// three free tiles above are needed to throw the hero over
				if (GameEngine.tileAt(cx / 24, cy / 24) < 12
						&& GameEngine.tileAt(cx / 24, cy / 24 - 1) < 12
						&& GameEngine.tileAt(cx / 24,
								cy / 24 - 2) < 12) {
					GameEngine.player.handleEvent(36, 0, cx, this);
					this.facingLeft = !GameEngine.player.facingLeft;
					this.setState(48);
					GameEngine.player.posX = this.posX;
					GameEngine.player.posY = this.posY;
					this.spawnAt(8, this.posX + 47,
							this.bounds[1] - 45);
				}
			}
		}

		if (!paused3) {
			this.pushAside();
		}

		this.triggerIfHeroOn(54);
	}

	/**
	 * Returns true if this enemy's bounds overlap the altBounds of any actor with the given type
	 * and state; null slots and null boxes are skipped.
	 */
	private boolean overlapsObjectOfType(int behavior, int state) {
		for (int i = 0; i < GameEngine.actorCount; ++i) {
			if (GameEngine.actors[i] != null && GameEngine.actors[i].behavior == behavior
					&& GameEngine.actors[i].state == state
					&& GameEngine.actors[i].altBounds != null
					&& this.bounds != null
					&& Actor.intersects(this.bounds,
							GameEngine.actors[i].altBounds)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows a type-22 carrier exactly; otherwise centres posY in the tile row of the top edge
	 * (top 50 gives 60).
	 */
	private void alignToCarrier() {
		if (this.carrier != null && this.carrier.behavior == 22) {
			this.posX = this.carrier.posX;
			this.posY = this.carrier.posY;
		} else {
			this.posY = this.bounds[1] / 24 * 24 + 12;
		}
	}

	/**
	 * A hero strike costs 250 speedLimit; state 35 later drops the enemy once speedLimit reaches 0
	 * or less.
	 */
	private boolean hitHeroIfOverlapping() {
		if (Actor.intersects(GameEngine.player.altBounds, this.bounds)) {
			GameEngine.player.setWaitTimer(2);
			this.speedLimit -= 250;
			GameEngine.playSfx(14);
			this.setState(35);
			return true;
		}
		return false;
	}

	/**
	 * Only carrier states 20 to 25 count. A head-on bump reverses the carrier at 1.25 times its
	 * speed (velX 1024 becomes -1280) and advances it one state.
	 */
	private boolean checkHeroBump() {
		if (GameEngine.player.carrier != null
				&& (GameEngine.player.carrier.state >= 26 || GameEngine.player.carrier.state < 20)) {
			return false;
		}
		if (GameEngine.player.carrier != null && GameEngine.player.carrier.state != 25
				&& Actor.intersects(GameEngine.player.carrier.bounds,
						this.bounds)
				&& GameEngine.player.carrier.velX
						* (GameEngine.player.carrier.posX - this.posX) <= 0
				&& this.isInStrikeRange()) {
			GameEngine.player.carrier.velX += GameEngine.player.carrier.velX >> 2;
			GameEngine.player.carrier.velX = -GameEngine.player.carrier.velX;
			this.setState(34);
			GameEngine.player.carrier
					.setState(GameEngine.player.carrier.state + 1);
		}
		if (GameEngine.player.carrier != null
				&& Actor.intersects(GameEngine.player.carrier.altBounds,
						this.bounds)) {
			GameEngine.player.carrier.setState(26);
			this.setState(25);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the given state when the hero's carrier is a type-4 actor in state 39 and overlaps
	 * this enemy.
	 */
	private void triggerIfHeroOn(final int state) {
		if (GameEngine.player.carrier == null) {
			return;
		}
		if (GameEngine.player.carrier.behavior == 4
				&& GameEngine.player.carrier.state == 39
				&& Actor.intersects(GameEngine.player.carrier.bounds, this.bounds)) {
			this.setState(state);
			if (GameEngine.player.mode <= 1) {
				GameEngine.holdTimer = 0;
			}
		}
	}

	/**
	 * Update for states 71 to 83. It turns to face the hero, except in state 80, and starts a fall
	 * when no solid tile is underfoot.
	 */
	private void updateSpecialState() {
		this.mode = 1;
		if (!this.isFacingTo(GameEngine.player) && this.state != 80) {
			this.facingLeft = !this.facingLeft;
		}
		boolean shouldHurt = false;
		switch (this.state) {
		case 71: {
			this.mode = 0;
			this.velX = 0;
			shouldHurt = true;
			if (this.isOnScreen()) {
				this.setState(75);
				break;
			}
			break;
		}
		case 74: {
			this.mode = 1;
			if (GameEngine.tileAt(this.bounds[0] / 24, this.bounds[3] / 24 - 1) < 12
					&& GameEngine.tileAt(this.bounds[2] / 24,
							this.bounds[3] / 24 - 1) < 12) {
				this.velX = this.facingLeft ? 768 : -768;
			}
			if (this.atFrameEnd()) {
				this.attached = null;
				this.setState(71);
				break;
			}
			break;
		}
		case 75: {
			shouldHurt = true;
			this.velX = 0;
			this.flags |= 16;
			// While the hit box is active, each tick spawns a projectile from its centre, thrown
			// up and forward.
			if (this.altBounds[0] != this.altBounds[2]) {
				this.createChild(16, 15, 17, 200);
				Actor.spawned.facingLeft = false;
				Actor.spawned.posX = this.altBounds[0] + this.altBounds[2] >> 1;
				Actor.spawned.posY = this.altBounds[1] + this.altBounds[3] >> 1;
				Actor.spawned.velX = this.facingLeft ? -768 : 768;
				Actor.spawned.velY = -2304;
				Actor.spawned.updateBounds();
				Actor.spawned.flags |= 16;
				GameEngine.addActor(Actor.spawned);
			}
			if (this.atFrameEnd()) {
				if (Math.abs(GameEngine.player.posX - this.posX) < 100) {
					this.setState(77);
				} else {
					this.setState(76);
				}
				this.timer = 30;
				break;
			}
			break;
		}
		case 76: {
			shouldHurt = true;
			if (this.isBlockedAhead()) {
				this.velX = (this.facingLeft ? -512 : 512);
			} else {
				this.velX = 0;
			}
			if (Actor.intersects(GameEngine.player.bounds, this.bounds)) {
				this.setState(77);
			}
			// The check happens before the decrement, so a timer of 30 lasts 32 ticks.
			if (this.timer-- < 0) {
				this.setState(75);
				break;
			}
			break;
		}
		case 77: {
			shouldHurt = true;
			if (this.hasFloorBehind()) {
				this.velX = (this.facingLeft ? 512 : -512);
			} else {
				this.velX = 0;
			}
			if (this.timer-- < 0) {
				this.setState(75);
				break;
			}
			break;
		}
		case 78: {
			if (GameEngine.tileAt(this.posX / 24, this.posY / 24) >= 18
					|| GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18
					|| GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
				if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 18) {
					if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18) {
						this.posY += 24;
					} else if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
						this.posY += 48;
					}
				}
				this.posY = this.posY / 24 * 24 + 1;
				this.accelY = 0;
				this.accelX = 0;
				this.velY = 0;
				this.velX = 0;
				this.setState(80);
				break;
			}
			break;
		}
		case 79: {
			if (this.atFrameEnd()) {
				this.setState(80);
				break;
			}
			break;
		}
		case 80: {
			this.velY = 0;
			this.velX = 0;
			this.flags &= -17;
			this.flags |= 64;
			break;
		}
		case 81: {
			if (Actor.intersects(GameEngine.player.bounds, this.bounds)
					&& GameEngine.player.state == 104) {
				GameEngine.playSfx(14);
				this.setState(82);
			}
			return;
		}
		case 82: {
			if (this.atFrameEnd()) {
				this.setState(83);
			}
			return;
		}
		case 83: {
			if (this.atFrameEnd()) {
				this.flags |= 64;
			}
			return;
		}
		default:
			break;
		}
		if (this.state != 80) {
			this.pushAside();
		}
		if (shouldHurt) {
			this.handleHit();
		}
		// State 78 is excluded so the fall is not restarted every tick.
		if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 12 && this.state != 78) {
			this.setState(78);
			this.velX = 0;
			this.accelY = 1536;
			this.velY = 5120;
		}
	}






  private void updateBrute() {
    int canTakeHit = 0;

    switch (this.state) {
      // States 43 and 44 return early, so they skip hit handling, the type-4 overlap check and
      // pushAside.
      case 43: // defeated, waits for the animation to end
        this.mode = 0;
        if (atFrameEnd()) {
          releaseLink();
          setState(44);
        }
        return;

      case 39: // walk
        this.mode = 0;
        canTakeHit = 1;
        if (isInStrikeRange()) setState(41);
        break;

      case 40: // archChase
        canTakeHit = 1;
        if (!isFacingTo(GameEngine.player)) this.facingLeft = !this.facingLeft;
        if (Math.abs(this.posX - GameEngine.player.posX) <= 0x64) {
          this.velY = 0;
          this.velX = 0;
          setState(45);
        } else this.velX = (this.facingLeft) ? -0x800 : 0x800;
        break;

      case 41: // strike
        this.mode = 1;
        canTakeHit = 1;
        if (!isFacingTo(GameEngine.player)) this.facingLeft = !this.facingLeft;
        if (atFrameEnd()) setState(45);
        break;

      case 42: { // grabSwing
        this.velY = 0;
        this.velX = 0;
        this.facingLeft = GameEngine.player.posX - this.posX < 0;
        int rightCol = this.bounds[2] / 24;
        int leftCol = this.bounds[0] / 24;
        int row = this.bounds[3] / 24 - 1;
        // The grabbed enemy is pushed away from the player only while both bottom corner tiles are
        // open (below 0xC).
        if (GameEngine.tileAt(leftCol, row) < 0xC && GameEngine.tileAt(rightCol, row) < 0xC)
          this.velX = (this.facingLeft) ? 0x300 : -0x300;
        if (atFrameEnd()) {
          this.attached = null;
          this.velY = 0;
          this.velX = 0;
          // speedLimit at zero or below means the enemy is out of health, so it goes to the
          // defeated state and not back to walking.
          if (this.speedLimit > 0) setState(39);
          else setState(43);
        }
        break;
      }

      case 44: // finished, flagged for removal
        this.velY = 0;
        this.velX = 0;
        this.flags |= 0x40;
        return;

      case 45: // leapStart
        canTakeHit = 1;
        if (!isFacingTo(GameEngine.player)) this.facingLeft = !this.facingLeft;
        if (atFrameEnd()) {
          releaseLink();
          setState(46);
        }
        break;

      case 46: { // jumping
        this.velY = -0x2D00;
        this.accelY = 0x600;
        int playerX = GameEngine.player.posX;
        // Zeroes the horizontal speed if this frame's step would take the enemy further from the
        // player. velX is fixed point, so >> 8 gives whole pixels: 0xF00 moves 15 per frame.
        if (Math.abs(this.posX + (this.velX >> 8) - playerX) > Math.abs(this.posX - playerX))
          this.velX = 0;
        else this.velX = (this.facingLeft) ? -0xF00 : 0xF00;
        if (atFrameEnd()) {
          // Gives the charge run 30 frames (0x1E). States 50 and 51 both count down param2 and
          // drop onto the player from the hover state when it runs out.
          this.param2 = 0x1E;
          setState(51);
        }
        break;
      }

      case 47: { // dropping
        this.velY = 0x1E00;
        this.accelY = 0x600;
        int playerX = GameEngine.player.posX;
        if (Math.abs(this.posX + (this.velX >> 8) - playerX) > Math.abs(this.posX - playerX))
          this.velX = 0;
        if (Actor.intersects(GameEngine.player.bounds, this.bounds))
          GameEngine.player.handleEvent(4, 0, 0, this);
        // Landing check samples the tile at the feet and the two rows below, so a fall of up to
        // two tiles per frame cannot pass through a floor whose tile code is 0x12 or higher.
        if (GameEngine.tileAt(this.posX / 24, this.posY / 24) >= 0x12
            || GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 0x12
            || GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 0x12) {
          // When the feet are still in an open tile, snap down to the first solid row found, one
          // tile (24) or two (48) further down.
          if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 0x12) {
            if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 0x12) this.posY += 24;
            else if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 0x12) this.posY += 48;
          }
          // Aligns the feet to one pixel below the top of the tile row, e.g. posY 53 becomes 49.
          this.posY = this.posY / 24 * 24 + 1;
          this.accelY = 0;
          this.accelX = 0;
          this.velY = 0;
          this.velX = 0;
          this.timer = 10;
          setState(48);
        }
        break;
      }

      case 48: // landing
        canTakeHit = 1;
        if (Math.abs(this.posX - GameEngine.player.posX) > 100) setState(40);
        else if (this.timer-- <= 0) {
          // Leaps again only while speedLimit is above half the difficulty's retreat threshold,
          // e.g. above 100 when the threshold is 200. Otherwise it tries a grab.
          if (this.speedLimit > bruteHealth[GameEngine.difficulty] >> 1) setState(45);
          else setState(52);
        }
        break;

      case 49: // hover above the player before dropping
        if (!isFacingTo(GameEngine.player)) this.facingLeft = !this.facingLeft;
        this.velY = 0;
        this.velX = 0;
        if (atFrameEnd()) setState(47);
        break;

      case 51: // chargeRun
        this.velY = 0;
        this.facingLeft = this.posX - GameEngine.player.posX > 0;
        if (this.facingLeft) this.velX = -0x300; else this.velX = 0x300;
        // Within 20 pixels of the player the run turns into a strike, and backing off to 20 or
        // more switches back. Both checks run before the timeout, so the timeout wins in the same
        // frame.
        if (Math.abs(this.posX - GameEngine.player.posX) < 20) setState(50);
        if (this.param2-- <= 0) setState(49);
        break;

      case 50: // chargeStrike
        this.velY = 0;
        this.velX = 0;
        if (Math.abs(this.posX - GameEngine.player.posX) >= 20) setState(51);
        if (this.param2-- <= 0) setState(49);
        break;

      case 52: // grab attempt on a nearby player
        this.facingLeft = this.posX - GameEngine.player.posX > 0;
        if (this.attached == null && Math.abs(this.posX - GameEngine.player.posX) < 80)
          spawnChildAt(13, 45);
        // The grab is escaped only while the enemy holds something, is within 80 pixels and the
        // input 0x8100 is held. The player is turned to face the enemy and pushed away.
        if (this.attached != null && Math.abs(this.posX - GameEngine.player.posX) < 80
            && GameEngine.isKeyPressed(0x8100)) {
          if (!GameEngine.player.isFacingTo(this)) GameEngine.player.facingLeft = !GameEngine.player.facingLeft;
          GameEngine.player.velX = (GameEngine.player.facingLeft) ? -0xA00 : 0xA00;
          releaseLink();
          spawnChildAt(14, 45);
          GameEngine.player.setState(132);
          setState(54);
          return;
        }
        if (atFrameEnd()) {
          spawnChildAt(15, 45);
          setState(53);
        }
        break;

      case 53: // chargeSpin
        if (Actor.intersects(GameEngine.player.bounds, this.altBounds))
          GameEngine.player.handleEvent(4, 0, 0, this);
        this.velX = (this.facingLeft) ? -0x800 : 0x800;
        if (atFrameEnd()) {
          releaseLink();
          setState(45);
        }
        break;

      case 54: // finishMove
        // From frame 6 on, the player is pinned to the enemy's position. Before that the player is
        // driven at 0x1200.
        if (this.frame >= 6) {
          releaseLink();
          GameEngine.player.posX = this.posX;
          GameEngine.player.posY = this.posY;
        } else {
          GameEngine.player.velX = (GameEngine.player.facingLeft) ? -0x1200 : 0x1200;
        }
        // Holding 0x10020 during the finish ends the enemy: speedLimit drops to 0 and the enemy
        // goes to the defeated state before the player gets event 6.
        if (GameEngine.isKeyPressed(0x10020)) {
          releaseLink();
          spawnChildAt(19, 45);
          this.speedLimit = 0;
          setState(43);
          GameEngine.player.handleEvent(6, 130, this.posX, this);
          GameEngine.player.releaseLink();
          return;
        }
        if (atFrameEnd()) {
          releaseLink();
          spawnChildAt(20, 45);
          setState(45);
          GameEngine.player.setState(10);
          GameEngine.player.releaseLink();
          return;
        }
        break;

      case 55: // descend
        this.velY = 0x1E00;
        this.accelY = 0x600;
        if (GameEngine.tileAt(this.posX / 24, this.posY / 24) >= 0x12
            || GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 0x12
            || GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 0x12) {
          if (GameEngine.tileAt(this.posX / 24, this.posY / 24) < 0x12) {
            if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 1) >= 0x12) this.posY += 24;
            else if (GameEngine.tileAt(this.posX / 24, this.posY / 24 + 2) >= 0x12) this.posY += 48;
          }
          this.posY = this.posY / 24 * 24 + 1;
          this.accelY = 0;
          this.accelX = 0;
          this.velY = 0;
          this.velX = 0;
          this.timer = 10;
          if (this.speedLimit > 0) setState(39);
          else setState(43);
        }
        break;

    }

    // Hits are checked only in states that set canTakeHit to 1 (walk, archChase, strike, leapStart,
    // landing). The other states cannot be hurt from here.
    if ((canTakeHit == 1) && handleHit()) {
      GameEngine.player.speedLimit = 3;
      return;
    }

    // Overlap with an object of type 4 finishes the enemy, except when it is already finished, so
    // state 44 is not entered again every frame.
    if (overlapsObjectOfType(4, 80)
        && this.state != 44) {
      this.velY = 0;
      this.velX = 0;
      this.speedLimit = 0;
      setState(44);
    }

    pushAside();
  }

  /**
   * Reads the tiles one pixel below the bottom corners. It returns true when either one is 0xC or
   * higher, which the checks above treat as solid.
   */
  private boolean hasFloorBelow() {
    updateBounds();
    int belowLeft = GameEngine.tileAt(this.bounds[0] / 24, (this.bounds[3] + 1) / 24);
    int belowRight = GameEngine.tileAt(this.bounds[2] / 24, (this.bounds[3] + 1) / 24);
    return (belowLeft >= 0xC) || (belowRight >= 0xC);
  }

  private void interactWithPlayer() {

    // Both release inputs act only when this enemy is the player's carrier. 0x10020 also resets
    // the player and the engine.
    if (GameEngine.isKeyHeld(0x10020)
        && GameEngine.player.carrier == this) {
      setState(0);
      GameEngine.player.linkTo(null);
      GameEngine.player.setState(0);
      GameEngine.consumeInput();
      return;
    }

    if (GameEngine.isKeyHeld(0x400E)
        && GameEngine.player.carrier == this) {
      setState(0);
      GameEngine.player.linkTo(null);
      return;
    }

    if (GameEngine.isKeyHeld(0x1010)) {
      if (GameEngine.player.facingLeft) {
        setState(23);
        if (GameEngine.player.carrier == this) GameEngine.player.setState(86);
        else GameEngine.player.setState(87);
        GameEngine.player.velX = -0x500;
      } else if (GameEngine.player.carrier == this) {
        setState(23);
        if (Actor.tileLeftA >= 0xC) {
          setState(0);
          GameEngine.player.setState(85);
          GameEngine.player.velX = 0;
        } else {
          GameEngine.player.setState(39);
          GameEngine.player.velX = -0x500;
        }
      } else {
        setState(0);
        GameEngine.player.setState(0);
      }
    } else if (GameEngine.isKeyHeld(0x2040)) {
      if (!GameEngine.player.facingLeft) {
        setState(23);
        if (GameEngine.player.carrier == this) GameEngine.player.setState(86);
        else GameEngine.player.setState(87);
        GameEngine.player.velX = 0x500;
      } else if (GameEngine.player.carrier == this) {
        setState(23);
        if (Actor.tileRightA >= 0xC) {
          setState(0);
          GameEngine.player.setState(85);
          GameEngine.player.velX = 0;
        } else {
          GameEngine.player.setState(39);
          GameEngine.player.velX = 0x500;
        }
      } else {
        setState(0);
        GameEngine.player.setState(0);
      }
    } else {
      setState(0);
      if (GameEngine.player.carrier == this) {
        GameEngine.player.setState(85);
      } else {
        GameEngine.player.setState(0);
      }
      GameEngine.player.velX = 0;
    }

    this.velX = GameEngine.player.velX;
    if (this.velX > 0) {
      // Probes the tile the leading edge will enter this frame. On a hit the enemy is placed flush
      // with that tile and timer counts the blocked frames.
      int tileR = ((this.velX >> 8) + this.bounds[2]) / 24;
      if (GameEngine.tileAt(tileR, (this.posY - 12) / 24) >= 0xC) {
        this.timer++;
        this.velX = 0;
        GameEngine.player.velX = 0;
        this.posX = tileR * 24 - ((this.bounds[2] - this.bounds[0]) / 2);
      } else {
        this.timer = 0;
      }
    } else if (this.velX < 0) {
      int tileL = ((this.velX >> 8) + this.bounds[0]) / 24;
      if (GameEngine.tileAt(tileL, (this.posY - 12) / 24) >= 0xC) {
        this.timer++;
        this.velX = 0;
        GameEngine.player.velX = 0;
        this.posX = tileL * 24 + 24 + ((this.bounds[2] - this.bounds[0]) / 2);
      } else {
        this.timer = 0;
      }
    }

    // Keeps the player pressed against the side of the enemy they are on: half the enemy's width
    // plus the player's own extent on that side.
    if (GameEngine.player.carrier == this
        || GameEngine.player.state == 87) {
      GameEngine.player.updateBounds();
      if (GameEngine.player.posX - this.posX < 0) {
        GameEngine.player.posX = this.posX
            - ((this.bounds[2] - this.bounds[0]) >> 1)
            - (GameEngine.player.bounds[2] - GameEngine.player.posX);
      } else if (GameEngine.player.posX - this.posX > 0) {
        GameEngine.player.posX = this.posX
            + ((this.bounds[2] - this.bounds[0]) >> 1)
            + (GameEngine.player.posX - GameEngine.player.bounds[0]);
      }

      // After more than 4 blocked frames with an empty tile (code 0) above its head, the enemy
      // lets go. The player goes to state 161 at the enemy's edge and Actor.grabbed records this
      // enemy.
      if (this.timer > 4 && GameEngine.tileAt(this.posX / 24, this.bounds[1] / 24 - 1) == 0) {
        setState(0);
        GameEngine.player.velX = 0;
        GameEngine.player.velY = 0;
        GameEngine.player.setState(161);
        GameEngine.player.linkTo(null);
        this.timer = 0;
        if (GameEngine.player.posX - this.posX > 0) {
          GameEngine.player.posX = this.bounds[2];
        } else {
          GameEngine.player.posX = this.bounds[0];
        }
        Actor.grabbed = this;
      }
    }
  }



    /**
     * True when the row of the box's bottom edge is solid: a crate rests one pixel into the floor.
     * (Actor.isInChimney is the hero's chimney test.)
     */
    private boolean isOnFloorRow() {
        return GameEngine.tileAt(posX / 24, bounds[3] / 24) >= 12;
    }

    /**
     * Runs the per-state behaviour of this enemy for one frame, keyed on its state. Most branches
     * end in return, so only the first matching transition happens in a frame.
     */
    private void updateFixture() {
        Actor linked;
        switch (state) {
            case 0:
                // State 0 drops any attached actor and then shares the state 23 logic below.
                attached = null;
                // falls through into case 23

            case 23:
                if (GameEngine.player.state == 58) { GameEngine.player.linkTo(null); velX = 0; return; }
                updateBounds();
                velX = 0;
                // While the player stands on this enemy (grabbed == this), no push or interaction
                // is applied, so the player is not shoved off the surface they are standing on.
                if (Actor.grabbed != this && this == GameEngine.player.carrier) {
                    interactWithPlayer();
                } else if (Actor.grabbed != this && Math.abs(GameEngine.player.posX - posX) < 72 && GameEngine.player.state != 58) {
                    if (Math.abs(GameEngine.player.posY - posY) < 48) pushAside();
                    // The standing-contact branch below only fires when the player is at or below
                    // this enemy's vertical midpoint. Since + binds tighter than >>, "bounds[1] +
                    // bounds[3] >> 1" is the average of top and bottom, for example (40 + 88) >> 1
                    // = 64.
                    if (GameEngine.player.state == 87) {
                        interactWithPlayer();
                    } else if (Actor.isStandingState(GameEngine.player.state) && GameEngine.player.isFacingTo(this)
                            && GameEngine.player.posY > bounds[1] + bounds[3] >> 1 && Math.abs(GameEngine.player.posY - posY) < 24) {
                        // Linking is refused in state 23, so the same code path can act as a
                        // non-grabbable variant of state 0.
                        if (GameEngine.isKeyHeld(65568) && state != 23) {
                            GameEngine.consumeInput();
                            GameEngine.player.linkTo(this);
                        }
                        if (Actor.intersects(GameEngine.player.bounds, this.bounds) || GameEngine.player.carrier == this) {
                            GameEngine.player.velX = 0; GameEngine.player.velY = 0;
                            // Moves the player so their edge touches this enemy's edge on the side
                            // they came from. For example, posX 200, width 48 and a player right
                            // edge 10 past their centre gives player posX 200 - 24 - 10 = 166.
                            if (GameEngine.player.posX - posX < 0) GameEngine.player.posX = posX - (bounds[2] - bounds[0] >> 1) - (GameEngine.player.bounds[2] - GameEngine.player.posX);
                            else if (GameEngine.player.posX - posX > 0) GameEngine.player.posX = posX + (bounds[2] - bounds[0] >> 1) + (GameEngine.player.posX - GameEngine.player.bounds[0]);
                            interactWithPlayer();
                        }
                    } else if (Actor.grabbed == null && GameEngine.player.posY < bounds[1] + bounds[3] >> 1
                            && Actor.intersects(GameEngine.player.bounds, bounds)) {
                        if (!Actor.isAirborneState(GameEngine.player.state) && GameEngine.player.state != 42) {
                            if (GameEngine.player.state == 71) GameEngine.player.launch(2560);
                            else if (GameEngine.player.state == 72) {
                                GameEngine.player.posX = GameEngine.player.posX + (GameEngine.player.facingLeft ? -12 : 12);
                                GameEngine.player.facingLeft = !GameEngine.player.facingLeft; GameEngine.player.setState(0);
                            }
                        } else if (GameEngine.player.velY > 0 && GameEngine.player.posX > bounds[0] && GameEngine.player.posX < bounds[2]) {
                            // Landing from above while falling inside the horizontal span makes
                            // the player stand on top. posY is set one pixel below the top edge,
                            // so the contact test keeps succeeding next frame.
                            Actor.grabbed = this; GameEngine.player.setState(7);
                            GameEngine.player.posY = bounds[1] + 1; GameEngine.player.velX = 0; GameEngine.player.velY = 0; GameEngine.player.accelY = 0;
                            // A direction held toward the player's facing, or key mask 16388,
                            // turns the landing straight into state 25 instead of standing still.
                            if (GameEngine.isKeyHeld(16388) || GameEngine.isKeyPressed(16388) || (GameEngine.player.facingLeft && (GameEngine.isKeyHeld(2)||GameEngine.isKeyPressed(2)))
                                    || (!GameEngine.player.facingLeft && (GameEngine.isKeyHeld(8)||GameEngine.isKeyPressed(8))))
                                GameEngine.player.setState(25);
                        } else {
                            if (GameEngine.player.posX <= posX && GameEngine.player.velX > 0) {
                                // Places the player exactly half-width plus half-width away, so
                                // the two boxes just touch and the horizontal move is cancelled.
                                GameEngine.player.posX = posX - (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 - (bounds[2] - bounds[0]) / 2;
                                GameEngine.player.velX = GameEngine.player.accelX = 0;
                            } else if (GameEngine.player.posX > posX && GameEngine.player.velX < 0) {
                                GameEngine.player.posX = posX + (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2 + (bounds[2] - bounds[0]) / 2;
                                GameEngine.player.velX = GameEngine.player.accelX = 0;
                            }
                            GameEngine.player.launch(2560);
                        }
                    }
                } else if (Actor.grabbed == this && (GameEngine.player.state < 159 || GameEngine.player.state > 161)
                        && !Actor.intersects(GameEngine.player.bounds, bounds)) grabbed = null;
                else if ((Actor.onFloor || Actor.grabbed != null) && Actor.intersects(GameEngine.player.altBounds, bounds)
                        && Math.abs(posY - GameEngine.player.posY) < 48) {
                    GameEngine.player.setState(10);
                }
                // The carrier is resolved lazily from param5, because the spawning actor may
                // not exist yet when this one is created.
                if (carrier == null && param5 != -1) carrier = GameEngine.findActor(param5);
                if ((carrier == null || carrier.behavior != 4) && !isOnFloorRow()) {
                    // Starts a fall. param1 keeps the starting height, which the landing code in
                    // state 10 uses to decide whether the fall was long enough to break this
                    // enemy.
                    setState(10); param1 = posY; velX = 0; velY = 2560;
                    // A player who is carrying or riding in these states is released, so they do
                    // not fall together with this enemy.
                    if (GameEngine.player.state == 86 || GameEngine.player.state == 87 || (GameEngine.player.state == 39) || (GameEngine.player.state == 85)) {
                        GameEngine.player.linkTo(null); GameEngine.player.setState(0); GameEngine.consumeInput();
                    }
                } break;
            case 1:
                // The sound is tied to frame 1, tick 0, so it plays once per animation and not on
                // every tick of that frame.
                if (frame == 1 && tick == 0) GameEngine.playSfx(15);
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } break;
            case 2:
                updateBounds();
                if (GameEngine.player.carrier == null && GameEngine.player.mode == 2
                        && bounds[0] < GameEngine.player.posX && bounds[2] > GameEngine.player.posX
                        && Math.abs((posX - GameEngine.player.posX) / 24) < 1 && Math.abs((posY - GameEngine.player.posY) / 24) < 2
                        && facingLeft == GameEngine.player.facingLeft && Actor.isStandingState(GameEngine.player.state)) {
                    // Zeroes the player's velX and this enemy's velY in one chained assignment
                    // before mounting.
                    GameEngine.player.velX = velY = 0; GameEngine.player.linkTo(this); GameEngine.player.setState(95);
                }
                if (GameEngine.player.carrier == this && GameEngine.player.state != 58) { GameEngine.player.rideCarrier(); return; } break;
            case 3:
            case 21:
                updateBounds();
                if (GameEngine.player.carrier == this && GameEngine.player.state != 58) GameEngine.player.rideCarrier();
                if (atFrameEnd()) { setState(2); return; } break;
            case 4:
                if (Actor.intersects(GameEngine.player.bounds, bounds) && GameEngine.player.velY >= 0) {
                    // Vertical centre of the player. Only a player whose centre is above this
                    // enemy's top edge triggers the bounce.
                    int cy = GameEngine.player.bounds[1] + GameEngine.player.bounds[3] >> 1;
                    if (cy < bounds[1]) {
                        GameEngine.player.useItem(2); GameEngine.player.facingLeft = !facingLeft;
                        GameEngine.player.handleEvent(11, rangeMin, param1, this);
                        setState(5); return;
                    }
                } break;
            case 5:
                if (atFrameEnd()) { setState(4); return; } break;
            case 6:
                timer++;
                // param4 becomes 1 once a nonzero rangeMin is set and the timer reaches param1.
                // That triggers the state 7 cycle on its own, without the player, and also
                // suppresses the event sent to the player.
                param4 = (rangeMin != 0 && timer >= param1) ? 1 : 0;
                if ((Actor.intersects(GameEngine.player.bounds, bounds) && GameEngine.player.facingLeft == facingLeft) || param4 != 0) {
                    timer = 0;
                    if (param4 == 0) GameEngine.player.handleEvent(24, 83, 0, this);
                    setState(7); return;
                } break;
            case 7:
                updateBounds();
                if (atFrameEnd()) {
                    // When the animation ends, the player is ejected sideways at 1280 in the
                    // facing direction and moved 48 down, which is two 24-pixel tiles.
                    setState(6); GameEngine.player.setState(51); GameEngine.player.velX = facingLeft ? -1280 : 1280; GameEngine.player.posY += 48; return;
                }
                if (param4 == 0) {
                    // Zero-width bounds are used as a signal to send event 25 instead of 24.
                    if (bounds[0] != bounds[2]) GameEngine.player.handleEvent(24, 83, 0, this);
                    else if (bounds[0] != posX) GameEngine.player.handleEvent(25, 83, 0, this);
                } break;
            case 10:
                // A falling enemy can no longer hold a standing player, so the player is released
                // and launched.
                if (grabbed == this) { grabbed = null; GameEngine.player.launch(2560); }
                if (carrier != null && carrier.behavior == 11 && Actor.intersects(carrier.bounds, bounds))
                { carrier.setState(20); GameEngine.playSfx(14); }
                if (Actor.intersects(GameEngine.player.bounds, bounds) && posY < GameEngine.player.posY
                        && GameEngine.player.state != 86 && GameEngine.player.state != 87) {
                    if (GameEngine.player.state != 151) GameEngine.player.handleEvent(37, posX, posY, this);
                } else if (GameEngine.player.state == 151) { GameEngine.player.posX = posX; GameEngine.player.posY = posY; }
                if (isOnFloorRow()) {
                    if (GameEngine.player.state == 151) GameEngine.player.setState(58);
                    // A fall of more than 4 tiles breaks the enemy (state 1). Shorter falls return
                    // it to state 0. For example, falling from 100 to 220 gives 120 / 24 = 5, so
                    // it breaks.
                    if ((posY - param1) / 24 > 4) setState(1); else setState(0);
                    // Snaps to the tile grid, one pixel below a tile boundary. For example,
                    // bounds[3] = 100 gives 96 + 1 = 97.
                    posY = bounds[3] / 24 * 24 + 1; velY = 0; accelY = 0; return;
                } velX = 0; accelY = 512; return;
            case 14:
                if (GameEngine.player.state == 58) { velX = 0; GameEngine.player.linkTo(null); return; }
                updateBounds();
                if (GameEngine.player.carrier == null && GameEngine.grabCooldown <= 0) {
                    if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                        // Grabbing without a solid player state needs both a key press of 16388
                        // and a standing state. Otherwise the frame is left without linking.
                        if (!Actor.isAirborneState(GameEngine.player.state) && (!GameEngine.isKeyHeld(16388) || !Actor.isStandingState(GameEngine.player.state))) return;
                        GameEngine.player.linkTo(this); GameEngine.player.setState(61);
                        GameEngine.player.posX = posX;
                        if (bounds[1] > GameEngine.player.bounds[1])
                            GameEngine.player.posY = bounds[1] + GameEngine.player.bounds[3] - GameEngine.player.bounds[1];
                        velX = 0; velY = 0; return;
                    } else if (posX > GameEngine.player.bounds[0] && posX < GameEngine.player.bounds[2]
                            && bounds[1] - GameEngine.player.bounds[3] > 0 && bounds[1] - GameEngine.player.bounds[3] < 24
                            && GameEngine.isKeyHeld(33024)) {
                        GameEngine.player.linkTo(this); GameEngine.player.setState(61); GameEngine.player.updateBounds();
                        GameEngine.player.posX = posX; GameEngine.player.posY = bounds[1] + GameEngine.player.bounds[3] - GameEngine.player.bounds[1];
                        velX = 0; velY = 0; return;
                    }
                } else if (GameEngine.player.carrier == this) {
                    if (GameEngine.player.state == 58) { GameEngine.player.linkTo(null); return; }
                    if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                        if (!Actor.isAirborneState(GameEngine.player.state)) GameEngine.player.posX = posX;
                        if (GameEngine.isKeyHeld(16388) && Actor.tileHead != 22) {
                            GameEngine.player.velX = 0;
                            // Tile values of 12 and above end the ride with a spawned child
                            // instead of a jump.
                            if (Actor.tileHead >= 12) {
                                GameEngine.player.linkTo(null); GameEngine.player.alignTo(63, 257); GameEngine.consumeInput(); return;
                            }
                            GameEngine.player.setState(59); GameEngine.player.velY = -2048;
                            if (bounds[1] > GameEngine.player.bounds[1]) {
                                GameEngine.player.posY = bounds[1] + GameEngine.player.bounds[3] - GameEngine.player.bounds[1]; GameEngine.player.velY = 0; return;
                            }
                        } else if (GameEngine.isKeyHeld(33024)) {
                            GameEngine.player.velX = 0;
                            if (Actor.onFloor) { GameEngine.player.linkTo(null); GameEngine.player.alignTo(0, 8201); GameEngine.consumeInput(); return; }
                            GameEngine.player.setState(60); GameEngine.player.velY = 2048; return;
                        } else if (GameEngine.isKeyHeld(4112) && isPathClear(true)) {
                            // The player's velocity and facing are copied from this enemy, so both
                            // move as one during state 22.
                            velX = -1536; GameEngine.player.velX = velX; GameEngine.player.facingLeft = facingLeft = true;
                            setState(22); GameEngine.player.setState(62); return;
                        } else if (GameEngine.isKeyHeld(8256) && isPathClear(false)) {
                            velX = 1536; GameEngine.player.velX = velX; GameEngine.player.facingLeft = facingLeft = false;
                            setState(22); GameEngine.player.setState(62); return;
                        } else if (GameEngine.isKeyHeld(2) && Actor.tileHead != 22 && !Actor.isAirborneState(GameEngine.player.state)) {
                            GameEngine.player.facingLeft = true; GameEngine.player.setState(25); return;
                        } else if (GameEngine.isKeyHeld(8) && Actor.tileHead != 22 && !Actor.isAirborneState(GameEngine.player.state)) {
                            GameEngine.player.facingLeft = false; GameEngine.player.setState(25); return;
                        } else if (!Actor.isAirborneState(GameEngine.player.state)) {
                            GameEngine.player.setState(61); GameEngine.player.velX = 0; GameEngine.player.velY = 0; GameEngine.player.posX = posX; return;
                        }
                    } else { GameEngine.player.linkTo(null); return; }
                } break;
            case 15:
                updateBounds();
                // Player mode bit 16 marks a carried actor. When it touches this enemy, the
                // carrier is fired at 2560 and this enemy is consumed.
                if ((GameEngine.player.mode & 16) != 0 && Actor.intersects(GameEngine.player.carrier.bounds, bounds)) {
                    GameEngine.player.carrier.velX = GameEngine.player.carrier.facingLeft ? -2560 : 2560;
                    if (GameEngine.player.state == 29) GameEngine.player.setState(125);
                    else if (GameEngine.player.state == 126) GameEngine.player.setState(128);
                    Actor.tryTakeHit(); setState(20); GameEngine.playSfx(11); return;
                } break;
            case 16:
                updateBounds();
                if (GameEngine.player.state != 105 && GameEngine.player.state != 106 && Actor.intersects(GameEngine.player.bounds, bounds)) {
                    GameEngine.player.posX = posX; GameEngine.player.posY = posY; GameEngine.player.velX = GameEngine.player.velY = 0;
                    GameEngine.player.setState(105); return;
                } break;
            case 18:
                if (Actor.isUseAllowed() && Actor.intersects(GameEngine.player.altBounds, bounds)) {
                    GameEngine.player.resetWait(); GameEngine.player.setWaitTimer(2); GameEngine.playSfx(11); setState(19); return;
                } break;
            case 19:
                // On frame 2, flag 128 is cleared on the linked actor. When the animation ends,
                // flag 32 is cleared and the link is dropped (param2 = -1), so it is used only
                // once.
                if (frame == 2 && param2 != -1 && (linked = GameEngine.findActor(param2)) != null) linked.flags &= ~128;
                if (atFrameEnd()) {
                    if (param2 != -1) { if ((linked = GameEngine.findActor(param2)) != null) linked.flags &= ~32; param2 = -1; }
                    GameEngine.removeActor(this); return;
                } break;
            case 20:
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } break;
            case 22:
                if (GameEngine.player.state == 58) { velX = 0; setState(14); GameEngine.player.linkTo(null); return; }
                if (atFrameEnd()) { velX = 0; setState(14); GameEngine.player.setState(61); }
                GameEngine.player.velY = 0; GameEngine.player.velX = velX; GameEngine.player.posX = posX; return;
            case 24:
            case 25: {
                boolean touching = false;
                // touching is set when the player, or any type 3 actor in a resting state, overlaps
                // this enemy. Each actor that does is marked with flag 16.
                if (Actor.intersects(bounds, GameEngine.player.bounds)) touching = true;
                if (!touching) {
                    for (int i = 0; i < GameEngine.actorCount; i++) {
                        if (GameEngine.actors[i] == null || GameEngine.actors[i].behavior != 3 ||
                                (GameEngine.actors[i].state != 0 && GameEngine.actors[i].state != 23 && GameEngine.actors[i].state != 38 && GameEngine.actors[i].state != 39))
                            continue;
                        if (Actor.intersects(bounds, GameEngine.actors[i].bounds)) {
                            // Flag 2 is cleared the first time, so the sound plays only once.
                            if (GameEngine.isEventPending(2)) { GameEngine.completeEvent(2); GameEngine.playSfx(9); }
                            GameEngine.actors[i].flags |= 16; touching = true; break;
                        }
                    }
                }
                // State 24 only watches for contact. The linked-actor handling applies only in
                // state 25.
                if (state == 24) { if (touching) setState(25); break; }
                // Flag 64 latches, so the linked actor gets setState(4) only once per activation.
                if (atFrameEnd() && (flags & 64) == 0) { flags |= 64; if (param2 != -1 && (linked = GameEngine.findActor(param2)) != null) linked.setState(4); }
                // When contact is lost, the enemy returns to state 24 and the linked actor is put
                // into state 42.
                if (!touching) { setState(24); if (param2 != -1 && (linked = GameEngine.findActor(param2)) != null) { linked.setState(42); return; } } break;
            }
            case 26:
                if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                    if (GameEngine.isKeyHeld(33024) && GameEngine.player.carrier != this) {
                        if (attached != null) releaseLink();
                        GameEngine.player.setState(143); GameEngine.player.linkTo(this); GameEngine.player.posX = posX; type = 1; return;
                    }
                    if (attached == null) spawnChild(14, 13, 6, 302);
                    // The attached child is shown (flag 128 cleared) and kept 20 pixels below the
                    // bottom edge while the player overlaps. Otherwise it is hidden with flag 128.
                    attached.flags &= ~128; attached.posY = bounds[3] + 20; attached.posX = posX; attached.facingLeft = false;
                } else { if (GameEngine.player.carrier == this) GameEngine.player.linkTo(null); if (attached != null) attached.flags |= 128; } break;
            case 27:
                updateBounds();
                // A positive velX * (posX - carrier.posX) means the carrier is moving toward this
                // enemy. Only actors approaching it are stopped, so those moving away pass freely.
                if (GameEngine.player.carrier != null && GameEngine.player.carrier.behavior == 3
                        && (GameEngine.player.carrier.state == 0 || GameEngine.player.carrier.state == 23)
                        && GameEngine.player.carrier.velX * (posX - GameEngine.player.carrier.posX) > 0
                        && Actor.intersects(GameEngine.player.carrier.bounds, bounds)) {
                    GameEngine.player.carrier.setState(0); GameEngine.player.tryAction();
                    GameEngine.player.velX = GameEngine.player.carrier.velX = 0;
                    GameEngine.player.linkTo(null); return;
                } else {
                    for (int i = 0; i < GameEngine.actorCount; i++) {
                        if (GameEngine.actors[i].behavior == 3 && (GameEngine.actors[i].state == 0 || GameEngine.actors[i].state == 23)
                                && Actor.intersects(GameEngine.actors[i].bounds, bounds)
                                && GameEngine.actors[i].velX * (posX - GameEngine.actors[i].posX) > 0)
                        { GameEngine.actors[i].setState(0); GameEngine.actors[i].velX = 0; }
                    }
                } break;
            case 31:
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } break;
            case 34:
                if (param2 != -1) {
                    // A one-shot link: a type 3 actor in state 36 is moved to state 8, and param2
                    // is then cleared.
                    if ((linked = GameEngine.findActor(param2)) != null && linked.behavior == 3 && linked.state == 36) linked.setState(8);
                    param2 = -1;
                }
                // Caps the fall speed at 5120.
                if (velY > 5120) velY = 5120;
                int tile = GameEngine.tileAt(posX / 24, posY / 24);
                // Tile 2, or tiles of 20 and above, stop the fall. posY is snapped to the tile's
                // top row.
                if (tile >= 20 || tile == 2) { velY = 0; posY = (posY / 24) * 24; setState(35); return; }
                break;
            case 35:
                if (atFrameEnd()) flags |= 64; break;
            case 37:
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } break;
            case 38:
                type = 101;
                if (!isOnFloorRow()) { setState(39); return; } break;
            case 39:
                type = 101;
                if (isOnFloorRow()) {
                    // Bounds are refreshed and applied before the snap, so the snap uses the
                    // landed position.
                    setState(38); updateBounds(); markTiles(bounds, false);
                    posY = bounds[3] / 24 * 24 + 1; velY = 0; accelY = 0; return;
                }
                accelY = 512; break;
        }
    }

    /**
     * Secondary per-state update. Only the cases that break (4, 5 and 18) reach the final
     * pushAside; every other case returns before it.
     */
    private void updateActions() {
        switch (state) {
            case 0:
                if (Actor.isAirborneState(GameEngine.player.state) && Actor.intersects(GameEngine.player.bounds, bounds)
                        && (state != 21 || frame > 4)) {
                    GameEngine.player.posX = posX; GameEngine.player.posY = posY; GameEngine.player.velX = GameEngine.player.velY = 0;
                    GameEngine.player.setState(65); return;
                } return;
            case 4:
            case 5:
                // Contact with player altBounds only knocks the player into state 10 while the
                // player is on the floor or standing on something.
                if (!Actor.onFloor && Actor.grabbed == null) break;
                if (Actor.intersects(GameEngine.player.altBounds, bounds)) GameEngine.player.setState(10);
                break;
            case 1:
                if (Actor.isAirborneState(GameEngine.player.state) && Actor.intersects(GameEngine.player.bounds, bounds)
                        && (state != 21 || frame > 4)) {
                    GameEngine.player.posX = posX; GameEngine.player.posY = posY;
                    GameEngine.player.velX = GameEngine.player.velY = 0; GameEngine.player.setState(65); timer = 60;
                }
                // Player state 21 cancels the pending release countdown that starts at 60.
                if (GameEngine.player.state == 21) timer = 0;
                if (timer > 1) timer--;
                if (timer == 1 && (GameEngine.player.state == 68 || GameEngine.player.state == 66
                        || (GameEngine.player.state == 74 && GameEngine.player.atFrameEnd()))) {
                    GameEngine.playSfx(11); setState(2); GameEngine.player.setState(51); GameEngine.player.posY += 50; timer = 0;
                } return;
            case 2:
                if (atFrameEnd()) { setState(3); return; } return;
            case 18: break;
            case 14:
                if (atFrameEnd()) { setState(16); return; } return;
            case 7:
                velY = 4096;
                // Falling at 4096 stops on tile 2 or any tile of 12 and above, checked one row
                // below the current tile.
                if (GameEngine.tileAt(posX / 24, posY / 24 + 1) == 2 || GameEngine.tileAt(posX / 24, posY / 24 + 1) >= 12) {
                    velY = 0; setState(8);
                }
                // Event 4 is sent only when this enemy's centre is above the player's top, so it
                // hits the player from above.
                if (Actor.intersects(bounds, GameEngine.player.bounds) && posY < GameEngine.player.bounds[1])
                    GameEngine.player.handleEvent(4, 0, 0, this);
                return;
            case 11:
                velY = 4096;
                if (Actor.intersects(bounds, GameEngine.player.bounds) && posY < GameEngine.player.bounds[1])
                    GameEngine.player.handleEvent(4, 0, 0, this);
                if (GameEngine.tileAt(posX / 24, posY / 24 + 1) != 2 && GameEngine.tileAt(posX / 24, posY / 24 + 1) < 12) return;
                velY = 0; setState(12); return;
            case 8: case 12:
                velY = 0;
                if (atFrameEnd()) { GameEngine.removeActor(this); return; } return;
            case 13:
                if (atFrameEnd()) { setState(15); return; } return;
            case 9:
                if (atFrameEnd()) { setState(11); return; } return;
            case 10:
                if (atFrameEnd()) { setState(7); return; } return;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Keeps the enemy centred in its tile row. For example, posY 50 gives 48 + 12 =
                // 60.
                posY = posY / 24 * 24 + 12;
                velY = 0;
                // Leaving a tile of value 5 stops the movement and ends the enemy through state
                // 26.
                if (GameEngine.tileAt(posX / 24, posY / 24) != 5) { velX = 0; setState(26); }
                if (state == 20) pushAside();
                if (Actor.intersects(GameEngine.player.bounds, altBounds)) {
                    velX = 0; GameEngine.player.handleEvent(4, 0, 0, this);
                    if (state != 20) setState(26); return;
                } else if (Actor.intersects(GameEngine.player.bounds, bounds) && velX * (posX - GameEngine.player.posX) <= 0
                        && Actor.selectedItem == 0 && GameEngine.isKeyHeld(65568))
                    GameEngine.player.setState(47);
                if (Actor.isUseAllowed() && Actor.intersects(GameEngine.player.altBounds, bounds)
                        && velX * (posX - GameEngine.player.posX) <= 0) {
                    // The first push uses the player's facing. Each later push speeds up by a
                    // quarter and reverses direction, for example 1536 becomes 1920 and then
                    // -1920. States step from 20 up to 25, and 26 ends the sequence.
                    if (state == 20) velX = GameEngine.player.facingLeft ? -1536 : 1536;
                    else { velX += velX >> 2; velX = -velX; }
                    setState(state + 1); GameEngine.player.linkTo(this); GameEngine.player.setWaitTimer(2); return;
                } return;
            case 26:
                if (atFrameEnd()) { GameEngine.player.linkTo(null); GameEngine.removeActor(this); } return;
            case 27: return;
            case 28:
                if (GameEngine.player.state == 58) GameEngine.player.linkTo(null);
                flags |= 16;
                if (param2 != -1) {
                    linkTo(GameEngine.findActor(param2));
                    // The orbit radius is computed with an 8-bit fixed-point scale and then
                    // shifted back. It is measured once, on the frame the carrier is resolved.
                    if (carrier != null) { param1 = GameEngine.distance(Math.abs(posX - carrier.posX) << 8, Math.abs(posY - carrier.posY) << 8); param1 >>= 8; param2 = -1; }
                }
                if (carrier == null) return;
                // Orbits the carrier. rangeMin is the angle, advanced by rangeMax each frame, and
                // cos/sin are scaled by 256, hence the >> 8.
                posX = carrier.posX + (GameEngine.cosOf(rangeMin) * param1 >> 8);
                posY = carrier.posY + (GameEngine.sinOf(rangeMin) * param1 >> 8);
                rangeMin += rangeMax;
                if (Actor.isAirborneState(GameEngine.player.state)) {
                    if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                        // Flag 256 blocks the player from attaching. While the player is attached
                        // in states 46, 47, 49 or 50, the player is pinned to this enemy's
                        // position.
                        if (GameEngine.player.carrier != this && (flags & 256) == 0) { GameEngine.player.linkTo(this); GameEngine.player.setState(46); GameEngine.consumeInput(); }
                    } else if (GameEngine.player.carrier == this) GameEngine.player.linkTo(null);
                }
                if (GameEngine.player.carrier == this && (GameEngine.player.state == 49 || GameEngine.player.state == 50
                        || GameEngine.player.state == 46 || GameEngine.player.state == 47)) {
                    GameEngine.player.accelX = 0; GameEngine.player.accelY = 0; GameEngine.player.velX = 0; GameEngine.player.velY = 0;
                    GameEngine.player.posX = posX;
                    GameEngine.player.posY = posY;
                } return;
            default:
                return;
        }
        pushAside();
    }





    public static boolean insideZone = false;











    /**
     * Scans the three tile columns just past the chosen edge, at one row below the top edge and
     * one row above the bottom edge. Tiles are 24 units wide, and a tile id above 12 counts as
     * solid. Because the rows tested lie inside the bounds, an actor's own head and feet rows are
     * never checked.
     */
    private boolean isPathClear(boolean left) {
        int dir = left ? -1 : 1;
        int x = left
                ? bounds[0] / 24
                : bounds[2] / 24;
        int lowerRow = bounds[3] / 24 - 1;
        int upperRow = bounds[1] / 24 + 1;
        for (int k = 0; k < 3; k++) {
            if (GameEngine.tileAt(x, lowerRow) > 12)
                return false;
            if (GameEngine.tileAt(x, upperRow) > 12)
                return false;
            x += dir;
        }
        return true;
    }

    private void updatePickup() {
        boundsDirty = true;

        switch (state) {

            case 2: {
                if (intersects(GameEngine.player.bounds, altBounds)) {
                    GameEngine.player.handleEvent(4, 0, 0, this);
                    break;
                }
                if (intersects(GameEngine.player.altBounds, bounds)) {
                    setState(3);
                }
                facingLeft = posX < GameEngine.player.posX;
                break;
            }

            case 3: {
                if (atFrameEnd())
                    setState(4);
                break;
            }

            case 4: {
                if (atFrameEnd())
                    flags &= ~0x10;
                break;
            }

            case 5: {
                snapToFloor(true);
                if (isBlockedAhead()) {
                    facingLeft = !facingLeft;
                    velX = facingLeft ? -2048 : 2048;
                }
                // Twice 162 gives 324 units of distance. Past that the walker stops in state 6,
                // and state 6 resumes walking only under the same range. At exactly 324 neither
                // state switches.
                if (Math.abs(GameEngine.player.posX - posX) > 2 * 162) {
                    velX = 0;
                    setState(6);
                }
                break;
            }

            case 6: {
                // Resuming sets facingLeft when the hero is to the right, and velX then moves in
                // the facing direction. This is the same rule state 2 uses.
                if (Math.abs(GameEngine.player.posX - posX) < 2 * 162) {
                    facingLeft = posX < GameEngine.player.posX;
                    velX = facingLeft ? -2048 : 2048;
                    setState(5);
                }
                break;
            }

            case 0:
            case 1: {
                // Pickup: the health gain depends on difficulty (40, 30 or 20) and is capped. Type
                // 25 heroes are capped at 90; all other heroes are capped at GameEngine.healthCap.
                if (isStandingState(GameEngine.player.state) &&
                        intersects(GameEngine.player.bounds, bounds)) {
                    // The cooldown flag is cleared before the item check, so the extra effect can
                    // play at most once while the flag stays cleared.
                    if (GameEngine.isEventPending(2)) {
                        GameEngine.completeEvent(2);
                        if (GameEngine.tryEvent(0, 0, 61, -1))
                            GameEngine.cueSound(21);
                    }
                    Actor.scores[1] += healthPickup[GameEngine.difficulty];
                    if (GameEngine.player.behavior == 25) {
                        if (Actor.scores[1] > 90)
                            Actor.scores[1] = 90;
                    } else if (Actor.scores[1] > GameEngine.healthCap)
                        Actor.scores[1] = GameEngine.healthCap;
                    setState(10);
                    GameEngine.playSfx(8);
                }
                break;
            }

            case 7:
            case 10:
            case 12: {
                if (atFrameEnd())
                    GameEngine.removeActor(this);
                break;
            }

            case 11: {
                if (isStandingState(GameEngine.player.state) &&
                        intersects(bounds, GameEngine.player.bounds)) {
                    if (GameEngine.extraItem.state == 18) {
                        GameEngine.extraItem.setState(19);
                    }
                    setState(12);
                    GameEngine.playSfx(8);
                    if (GameEngine.tryEvent(0, 0, 33, -1))
                        GameEngine.cueSound(21);
                    GameEngine.player.setState(112);
                    GameEngine.refreshHud();
                    // The chained assignment zeroes all four motion fields, so the hero stays
                    // still during state 112.
                    GameEngine.player.accelX = GameEngine.player.accelY =
                            GameEngine.player.velX = GameEngine.player.velY = 0;
                }
                break;
            }

            case 13: {
                if (isStandingState(GameEngine.player.state) &&
                        intersects(bounds, GameEngine.player.bounds)) {
                    setState(14);
                    GameEngine.player.setState(112);
                    GameEngine.playSfx(8);
                    GameEngine.refreshHud();
                    GameEngine.player.accelX = GameEngine.player.accelY =
                            GameEngine.player.velX = GameEngine.player.velY = 0;
                }
                break;
            }

            case 14: {
                GameEngine.refreshHud();
                if (atFrameEnd()) {
                    GameEngine.cueSound(17);
                    GameEngine.removeActor(this);
                    GameEngine.marker.setState(21);
                }
                break;
            }

            case 15: {
                // This does nothing when both counters are already at the current difficulty's
                // values, so refilling never replays the effect or freezes the hero for no change.
                if (!isStandingState(GameEngine.player.state) ||
                        (Actor.throwCount == maxThrowCount[GameEngine.difficulty] &&
                                Actor.ammo == maxAmmo[GameEngine.difficulty]))
                    break;
                if (intersects(GameEngine.player.bounds, bounds)) {
                    // The refill freezes the hero (state 112, all motion zeroed). State 16 then
                    // waits for its animation to end and returns to 15, so the pickup can be used
                    // again.
                    Actor.throwCount = maxThrowCount[GameEngine.difficulty];
                    Actor.ammo = maxAmmo[GameEngine.difficulty];
                    GameEngine.player.setState(112);
                    GameEngine.player.accelX = GameEngine.player.accelY =
                            GameEngine.player.velX = GameEngine.player.velY = 0;
                    GameEngine.playSfx(8);
                    setState(16);
                }
                break;
            }

            case 16: {
                if (atFrameEnd()) {
                    setState(15);
                    if (GameEngine.tryEvent(0, 0, 79, -1))
                        GameEngine.cueSound(21);
                }
                break;
            }
        }
    }

    public final void spawnBurst() {
        int i = 0;
        while (i < 4) {
            createChild(28, 28, 9, 300);
            // The four children are placed at 10-unit steps from posX (posX, +10, +20, +30) at
            // this actor's height, with no motion. Each must get updateBounds before addActor so
            // that its collision box matches its new position.
            Actor.spawned.posX = posX + 10 * i;
            Actor.spawned.posY = posY;
            Actor.spawned.velX =
                    Actor.spawned.accelX = Actor.spawned.velY =
                            Actor.spawned.accelY = 0;
            Actor.spawned.updateBounds();
            GameEngine.addActor(Actor.spawned);
            i++;
        }
    }

    private void updateRetreat() {
        switch (state) {
            case 7:
            case 12:
                // A pending grab (grabPending) succeeds only if the hero's point lies inside these
                // bounds. In that case the hero changes to state 6 and both shared flags reset, so
                // only one grab is consumed.
                if (grabPending &&
                        Actor.containsPoint(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                    GameEngine.player.setState(6);
                    GameEngine.player.nextEntity.setState(1);
                    grabPressCount = -1;
                    grabPending = false;
                    GameEngine.removeActor(this);
                    break;
                }
                // If the hero passes above this enemy without being in state 6, the grab is
                // cancelled. State 7 plays effect 12 and stays; state 12 removes itself.
                if (GameEngine.player.posY < posY && GameEngine.player.state != 6) {
                    grabPressCount = -1;
                    grabPending = false;
                    if (state == 7)
                        GameEngine.cueSound(12);
                    else
                        GameEngine.removeActor(this);
                }
                break;

            case 8: {
                if (intersects(altBounds, GameEngine.player.bounds)) {
                    setState(9);
                    GameEngine.applySlot(4);
                    if (GameEngine.heroTable[4] == 25)
                        Actor.scores[1] = 90;
                }
                break;
            }

            case 9: {
                // Homing: the horizontal speed is fixed at 2560 toward the hero. The vertical
                // speed is adjusted by 1536 or 512 steps until the boxes meet, and then the enemy
                // stops and plays state 16 before removal.
                velX = posX < GameEngine.player.posX ? 2560 : -2560;
                if (velY > GameEngine.player.velY)
                    velY -= 1536;
                if (bounds[1] < GameEngine.player.bounds[1])
                    velY = 512;
                else if (bounds[3] > GameEngine.player.bounds[3])
                    velY -= 512;
                if (intersects(GameEngine.player.bounds, bounds)) {
                    accelX = velY = velX = 0;
                    setState(16);
                }
                break;
            }

            case 13: {
                // Vertical speed starts from GameEngine.baseY each tick, so the 1280 correction never
                // builds up across frames.
                velY = GameEngine.baseY;
                velX = posX < GameEngine.player.posX ? 1280 : -1280;
                if (posY < GameEngine.player.bounds[1])
                    velY += 1280;
                else if (posY > GameEngine.player.bounds[3])
                    velY -= 1280;
                updateBounds();
                if (intersects(GameEngine.player.bounds, bounds))
                    setState(14);
                break;
            }

            case 14: {
                velY = GameEngine.baseY;
                velX = 0;
                if (atFrameEnd()) {
                    GameEngine.removeActor(this);
                    if (GameEngine.tryEvent(5, 0, 50, -1))
                        GameEngine.cueSound(21);
                }
                break;
            }

            case 15: {
                if (atFrameEnd())
                    setState(13);
                break;
            }

            case 16: {
                if (atFrameEnd())
                    GameEngine.removeActor(this);
                break;
            }

            case 0: {
                if (GameEngine.player.state != 6 &&
                        intersects(bounds, GameEngine.player.bounds)) {
                    GameEngine.player.velY = 768 + GameEngine.baseY;
                    GameEngine.player.handleEvent(40, 0, 0, this);
                    setState(1);
                }
                if (GameEngine.companion != null &&
                        intersects(bounds, GameEngine.companion.bounds)) {
                    GameEngine.companion.setState(4);
                    setState(1);
                }
                break;
            }

            case 2: {
                if (intersects(bounds, GameEngine.player.bounds)) {
                    // Relative jump: 2 becomes 5 and 3 becomes 6. Both overlap tests may fire in
                    // the same tick, and the second test then advances from the already-changed
                    // state.
                    setState(state + 3);
                    GameEngine.player.velY = 768 + GameEngine.baseX;
                }
                if (intersects(bounds, GameEngine.player.altBounds))
                    setState(state + 3);
                break;
            }

            case 3: {
                if (atFrameEnd()) {
                    // This is always true inside case 3, so every finished state 3 spawns the
                    // burst of four children before moving on to state 6.
                    if (state == 3)
                        spawnBurst();
                    setState(state + 3);
                }
                break;
            }
        }

        // Actors with subtype -1 are discarded once they are 540 units (360 + 180) below cameraY.
        // The same rule as removeIfFarBelow.
        if (subtype == -1 && posY > GameEngine.cameraY + GameEngine.HEIGHT + 180)
            GameEngine.removeActor(this);
    }

    private void removeIfFarBelow() {
        if (subtype == -1 && posY > GameEngine.cameraY + GameEngine.HEIGHT + 180)
            GameEngine.removeActor(this);
    }

    /** Copy this Enemy's velocity, acceleration, x, top edge and facing into the hero */
    private void copyStateToHero() {
        GameEngine.player.accelX = accelX;
        GameEngine.player.accelY = accelY;
        GameEngine.player.velX = velX;
        GameEngine.player.velY = velY;
        GameEngine.player.posX = posX;
        // The hero is placed at this actor's top edge, not at its posY, so it stands on top.
        GameEngine.player.posY = bounds[1];
        GameEngine.player.facingLeft = facingLeft;
    }

    private void copyStateToCarrier() {
        carrier.accelX = accelX;
        carrier.accelY = accelY;
        carrier.velX = velX;
        carrier.velY = velY;
        carrier.posX = posX;
        carrier.posY = posY;
        carrier.facingLeft = facingLeft;
    }

    private void updateSlide() {
        // While the hero rides this actor in state 58, the whole update is skipped. Bounds and
        // position stay as they were, and nothing is copied to the hero.
        if (GameEngine.player.carrier == this &&
                GameEngine.player.state == 58)
            return;

        boundsDirty = false;
        updateBounds();

        // «is the hero currently riding me?»
        boolean riding = ((GameEngine.player.mode & 0x10) != 0);

        // re‐link if needed
        if (carrier == null && param5 != -1)
            linkTo(GameEngine.findActor(param5));
        // A carrier in state 23 or 27 is unlinked before the switch, so no state below reads or
        // copies into it.
        if ((carrier != null) &&
                (carrier.state == 23 || carrier.state == 27)) {
            linkTo(null);
        }

        if (carrier != null && carrier.behavior == 7)
            beastRider = this;

        switch (state) {

            case 0: {
                velX = 0;
                // start moving once the hero rides and the way is free
                if (riding && !isBlockedAhead()) {
                    setState(1);
                    // setState may refuse or redirect the change, so the launch speed is applied
                    // only if the state really became 1.
                    if (state == 1)
                        velX = facingLeft ? -2560 : 2560;
                    GameEngine.player.setState(28);
                    break;
                }
                // hero overlaps me and I carry nothing: hero hops on
                if (GameEngine.player.state != 58 &&
                        intersects(bounds, GameEngine.player.bounds) &&
                        (carrier == null)) {
                    GameEngine.player.type = 101;
                    riding = true;
                    GameEngine.player.linkTo(this);
                    GameEngine.player.setState(28);
                    // mark hero as “on me”
                    GameEngine.player.mode |= 0x10;
                }
                break;
            }

            case 1: {
                snapToFloor(true);
                if (isBlockedAhead()) {
                    if (riding)
                        GameEngine.player.setState(28);
                    break;
                }

                // hold still while the tracked actor is idle
                if (beastRider != null && beastRider.state == 0) {
                    velX = 0;
                    alignTo(0, 4);
                    break;
                }

                if (carrier != null) {
                    flags |= 0x10;
                    if (carrier.behavior == 7) {
                        velX = facingLeft ? -3584 : 3584;
                        // Beyond 280 units from the hero, a type-7 carrier raises pendingFlag and
                        // plays effect 13 each tick this remains true.
                        if (Math.abs(GameEngine.player.posX - posX) > 280) {
                            GameEngine.cueSound(13);
                            GameEngine.pendingFlag = 1;
                        }
                    } else {
                        velX = facingLeft ? -3584 : 3584;
                        // When the hero lags more than 100 units behind, the speed copies the
                        // hero's own speed if that exceeds 2560, and otherwise falls to 2560 in
                        // the facing direction.
                        if (GameEngine.player.posX - posX < -100 && riding)
                            velX = Math.abs(GameEngine.player.velX) > 2560
                                    ? GameEngine.player.velX
                                    : (facingLeft ? -2560 : 2560);
                    }
                }

                // react to the hero's input while riding
                if (riding && GameEngine.player.carrier == this) {
                    if (GameEngine.player.state == 29 &&
                            (GameEngine.isKeyHeld(16388) ||
                                    (facingLeft
                                            ? GameEngine.isKeyHeld(2)
                                            : GameEngine.isKeyHeld(8)))) {
                        setState(4);
                        break;
                    }
                    if (GameEngine.player.state == 29 &&
                            (GameEngine.isKeyHeld(33024) ||
                                    (facingLeft
                                            ? GameEngine.isKeyHeld(128)
                                            : GameEngine.isKeyHeld(512)))) {
                        GameEngine.player.setState(125);
                        break;
                    }
                    // too slow: stop and let the hero stand
                    if (Math.abs(velX) < 2560) {
                        velX = 0;
                        setState(0);
                        GameEngine.player.setState(28);
                        break;
                    }

                    // accelerate until top speed is reached
                    int thrustX = 0;
                    // Acceleration of 256 per tick is applied toward the facing side until speed
                    // passes 3584, and then it stops.
                    if (facingLeft) {
                        if (velX < -3584)
                            thrustX = 0;
                        else
                            thrustX = -256;
                    } else {
                        if (velX > 3584)
                            thrustX = 0;
                        else
                            thrustX = 256;
                    }
                    accelX = thrustX;

                    // advance the hero's riding states
                    switch (GameEngine.player.state) {
                        case 125: {
                            if (GameEngine.player.atFrameEnd())
                                GameEngine.player.setState(126);
                            break;
                        }
                        case 126: {
                            if (attached == null)
                                spawnChild(14, 13, 7, 302);
                            // The attached child sits 20 units above the top edge. Bit 0x80 is
                            // cleared here to show it and set again in state 127.
                            attached.posY = bounds[1] - 20;
                            attached.posX = posX;
                            attached.facingLeft = false;
                            attached.flags &= ~0x80;
                            if (GameEngine.isKeyHeld(16388))
                                GameEngine.player.setState(127);
                            break;
                        }
                        case 127: {
                            if (attached != null)
                                attached.flags |= 0x80;
                            if (GameEngine.player.atFrameEnd())
                                GameEngine.player.setState(29);
                            break;
                        }
                        case 128: {
                            if (GameEngine.player.atFrameEnd())
                                GameEngine.player.setState(126);
                            break;
                        }
                        default: {
                            GameEngine.player.setState(29);
                            break;
                        }
                    }
                }
                break;
            }

            case 3: {
                // slow down
                velX /= 2;
                if (atFrameEnd())
                    setState(0);
                break;
            }

            case 4: {
                // speed boost
                velX = facingLeft ? -4608 : 4608;
                if (riding)
                    GameEngine.player.setState(129);
                if (atFrameEnd())
                    setState(1);
                break;
            }
        }

        // copy my new posX/posY/velX/velY into hero if riding
        if (riding && GameEngine.player.carrier == this)
            copyStateToHero();
        // copy into carrier if linked
        if (carrier != null)
            copyStateToCarrier();
    }

    private void updateZone() {
        switch (state) {

            case 0:
                // Requires the hero to have a carrier whenever mode bit 0x10 is set, because
                // GameEngine.player.carrier is read without a null check.
                if ((GameEngine.player.mode & 0x10) != 0 &&
                        intersects(bounds, GameEngine.player.carrier.bounds)) {
                    Actor.fallStartY = GameEngine.player.posY;
                    // Dismount launch: 3584 forward and -5120 vertical. fallStartY records where
                    // the fall begins.
                    GameEngine.player.velX = GameEngine.player.facingLeft ? -3584 : 3584;
                    GameEngine.player.velY = -5120;
                    GameEngine.player.mode &= ~0x10;
                    GameEngine.player.setState(25);
                    GameEngine.player.carrier.setState(3);
                    if (GameEngine.player.carrier.attached != null)
                        GameEngine.player.carrier.attached.flags |= 0x80;
                    GameEngine.player.linkTo(null);
                    break;
                }
                break;

            case 1:
                if ((GameEngine.player.mode & 0x80) != 0 &&
                        intersects(bounds, GameEngine.player.carrier.bounds)) {
                    if (GameEngine.isKeyHeld(16388) ||
                            GameEngine.isKeyPressed(16388) ||
                            (GameEngine.player.facingLeft
                                    ? GameEngine.isKeyHeld(2)
                                    : GameEngine.isKeyHeld(8))) {
                        GameEngine.player.param2 = 1;
                        Actor.fallStartY = GameEngine.player.posY;
                        break;
                    }
                }
                break;

            case 4:
                if (intersects(bounds, GameEngine.player.bounds)) {
                    // The effect is rebuilt on every tick of overlap, and effectTimer is held at
                    // -1. After the hero leaves, the effect is cleared only once the timer is at
                    // or below zero.
                    GameEngine.activeEffect = GameEngine.createEffect(
                            2 + GameEngine.currentIndex, param2);
                    GameEngine.effectTimer = -1;
                } else if (GameEngine.effectTimer <= 0)
                    GameEngine.activeEffect = null;
                break;

            case 5:
                if (intersects(bounds, GameEngine.player.bounds)) {
                    if (GameEngine.isKeyHeld(16388) ||
                            GameEngine.isKeyPressed(16388) ||
                            (GameEngine.player.facingLeft
                                    ? GameEngine.isKeyHeld(2)
                                    : GameEngine.isKeyHeld(8))) {
                        GameEngine.player.setState(25);
                    }
                }
                break;

            case 6:
                if (intersects(bounds, GameEngine.player.bounds))
                    insideZone = true;
                break;

            case 7:
                if (intersects(bounds, GameEngine.player.bounds))
                    insideZone = false;
                break;

            case 9:
                if (GameEngine.player.state != 125 && GameEngine.player.state != 58 &&
                        intersects(bounds, GameEngine.player.bounds)) {
                    GameEngine.player.setState(125);
                    Actor.tryTakeHit();
                }
                break;

            case 10: {
                if (carrier == null && param5 != -1)
                    carrier = GameEngine.findActor(param5);
                if (intersects(bounds, GameEngine.player.bounds) && carrier != null) {
                    if (carrier.state != 0)
                        carrier.setState(28);
                    GameEngine.removeActor(this);
                }
                break;
            }

            case 11:
                if (intersects(bounds, GameEngine.player.bounds)) {
                    if (param5 != -1) {
                        Actor other = GameEngine.findActor(param5);
                        if (other != null &&
                                other.behavior == 27 &&
                                other.state == 0)
                            other.flags &= ~0x20;
                    }
                    GameEngine.removeActor(this);
                }
                break;

            case 12:
                if (intersects(bounds, GameEngine.player.bounds)) {
                    GameEngine.activateTrigger(param2);
                    GameEngine.removeActor(this);
                }
                break;

            case 13:
            case 14: {
                if (intersects(bounds, GameEngine.player.bounds)) {
                    if (param5 != -1) {
                        Actor other = GameEngine.findActor(param5);
                        if (other != null && other.behavior == 22) {
                            other.flags |= 0x10;
                            if (state == 14)
                                other.setState(10);
                            else
                                other.setState(9);
                        }
                    }
                    GameEngine.removeActor(this);
                }
                break;
            }

            case 15: {
                if (param5 != -1) {
                    Enemy linked = GameEngine.findActor(param5);
                    if (linked != null && linked.state == 0) {
                        // The link is made only once the target reaches state 0. Clearing param5
                        // stops later lookups.
                        linkTo(linked);
                        param5 = -1;
                    }
                }
                if (carrier != null) {
                    // The hero is linked while the carrier idles and the boxes overlap, and
                    // unlinked when they separate. If the carrier leaves state 0, the link is
                    // dropped at once.
                    if (carrier.state == 0) {
                        if (GameEngine.player.carrier == null) {
                            if (intersects(bounds, GameEngine.player.bounds)) {
                                GameEngine.player.linkTo(this);
                            }
                        } else if (GameEngine.player.carrier == this &&
                                !intersects(bounds, GameEngine.player.bounds)) {
                            GameEngine.player.linkTo(null);
                        }
                    } else {
                        carrier = null;
                        GameEngine.player.linkTo(null);
                    }
                }
                break;
            }

            case 16: {
                if (companionFreed || Actor.globalFlag) {
                    GameEngine.removeActor(this);
                    break;
                }
                if (GameEngine.companion == null)
                    break;
                // The first tick sets the countdown to 230 or 110 from companionMode. After that, velY
                // gets an extra 2048 each tick while liftTicks counts down. liftTicks is shared by all
                // instances.
                if (GameEngine.kindTable[GameEngine.currentIndex] == 3) {
                    if (hurt == false) {
                        if (companionMode == 2)
                            liftTicks = 230;
                        else
                            liftTicks = 110;
                        hurt = true;
                        flags |= 0x10;
                    } else {
                        velY = GameEngine.baseY;
                        if (liftTicks-- > 0)
                            velY += 2048;
                    }
                }
                if (param5 != -1 && carrier == null)
                    carrier = GameEngine.findActor(param5);
                if (param6 == 1 && companionMode == 2 &&
                        intersects(GameEngine.companion.bounds, bounds) &&
                        GameEngine.companion.carrier == this) {
                    GameEngine.companion.setState(12);
                    GameEngine.companion.carrier = GameEngine.companion.carrier.carrier;
                }
                break;
            }

            case 17: {
                // GameEngine.companion is read without a null check, unlike state 16.
                if (intersects(GameEngine.companion.bounds, bounds)) {
                    companionFreed = true;
                    GameEngine.removeActor(this);
                }
                break;
            }

            case 19:
                break;

            case 20: {
                if (intersects(GameEngine.player.bounds, bounds)) {
                    if (GameEngine.tryEvent(0, 2 + GameEngine.currentIndex, param2, -1))
                        GameEngine.cueSound(21);
                    GameEngine.removeActor(this);
                }
                break;
            }

            case 21: {
                if (intersects(GameEngine.player.bounds, bounds)) {
                    if (GameEngine.tryEvent(2, 2 + GameEngine.currentIndex, param2, param6))
                        GameEngine.cueSound(21);
                    GameEngine.savedPortal = param5;
                    GameEngine.removeActor(this);
                }
                break;
            }

            case 22: {
                if (intersects(bounds, GameEngine.player.bounds)) {
                    if (param2 < 0)
                        GameEngine.resetLevel();
                    else if (param2 == 5)
                        GameEngine.changeScene(param2, -1);
                    else
                        GameEngine.playSfx(param2);
                    GameEngine.removeActor(this);
                }
                break;
            }

            case 23: {
                int idx = 0;
                while (idx < GameEngine.actorCount) {
                    if (GameEngine.actors[idx].behavior == 11) {
                        if (intersects(GameEngine.actors[idx].bounds, bounds))
                            GameEngine.actors[idx].hurt = true;
                    }
                    idx++;
                }
                break;
            }

            case 24: {
                // The bounds marking is cleared first and restored only when a type-9 entity
                // overlaps, and then this actor removes itself. Removal inside the loop does not
                // stop the scan.
                markTiles(bounds, false);
                for (int idx = 0; idx < GameEngine.actorCount; idx++) {
                    if (GameEngine.actors[idx].behavior == 9 &&
                            intersects(bounds, GameEngine.actors[idx].bounds)) {
                        GameEngine.actors[idx].velX = 0;
                        GameEngine.actors[idx].alignTo(0, 8);
                        markTiles(bounds, true);
                        GameEngine.removeActor(this);
                    }
                }
                break;
            }

            case 25: {
                if (intersects(GameEngine.player.bounds, bounds)) {
                    if (param5 != -1) {
                        Enemy linked = GameEngine.findActor(param5);
                        if (linked != null &&
                                linked.behavior == 37 && linked.param2 != 1) {
                            // A lock edge is released only when the linked actor's matching edge
                            // equals the stored lock value. Values 10 to 13 stand for left, right,
                            // top and bottom.
                            if (linked.param2 == 10 &&
                                    linked.bounds[0] == GameEngine.clampLeft) {
                                GameEngine.clampLeft = 0;
                            }
                            if (linked.param2 == 11 &&
                                    linked.bounds[2] == GameEngine.clampRight) {
                                GameEngine.clampRight = 0;
                            }
                            if (linked.param2 == 12 &&
                                    linked.bounds[1] == GameEngine.clampTop) {
                                GameEngine.clampTop = 0;
                            }
                            if (linked.param2 == 13 &&
                                    linked.bounds[3] == GameEngine.clampBottom) {
                                GameEngine.clampBottom = 0;
                            }
                            if (GameEngine.lockedZone != null)
                                GameEngine.lockedZone = null;
                            GameEngine.removeActor(linked);
                        }
                    }
                    GameEngine.removeActor(this);
                }
                break;
            }

            case 26: {
                if (GameEngine.player.state == 15 ||
                        GameEngine.player.state == 16) {
                    if (intersects(bounds, GameEngine.player.bounds) &&
                            GameEngine.difficulty < 2) {
                        GameEngine.savedExit = param2;
                        GameEngine.cueSound(28);
                        GameEngine.removeActor(this);
                        break;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private boolean touchObjects() {
        boolean found = false;
        for (int i = 0; i < GameEngine.actorCount; i++) {
            Actor other;
            // Entries with no bounds are skipped, so partially built entities cannot match.
            if ((other = GameEngine.actors[i]) == null ||
                    other.bounds == null || bounds == null) {
                continue;
            }
            if (intersects(other.bounds, bounds)) {
                if (other.behavior == 3 && other.state == 30) {
                    GameEngine.playSfx(9);
                    other.setState(37);
                    markTiles(other.bounds, true);
                    found = true;
                } else if (other.behavior == 4 && other.state == 50) {
                    GameEngine.playSfx(9);
                    other.setState(54);
                    found = true;
                } else if (behavior == 4 && other.behavior == 7) {
                    if (other.state != 28 &&
                            other.state != 29 &&
                            other.state != 23)
                        other.setState(28);
                    found = true;
                } else if (behavior == 4 && other.behavior == 11) {
                    if (other.param3 == 1) {
                        other.setState(30);
                        other.param2 = 20;
                    } else {
                        other.setState(57);
                    }
                    found = true;
                    other.speedLimit = 0;
                } else if (other.behavior == 12 && other.state == 1) {
                    GameEngine.playSfx(9);
                    other.setState(0);
                    found = true;
                } else if ((behavior == 12 && state == 0) ||
                        (behavior == 4 && state == 54)) {
                    if (other.behavior == 22 && other.state == 18) {
                        other.setState(13);
                        found = true;
                    }
                    if (other.behavior == 22 && other.state == 4) {
                        other.setState(14);
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    // Region code of (x, y) relative to the rectangle, as used by line clipping
    public static final int outcode(int x, int y,
                                    int left, int bottom, int right, int top) {
        int code = 0;
        // The y axis points up here: "top" is the larger y and "bottom" the smaller. For example,
        // with left=0, bottom=0, right=10 and top=10, the point (12, -3) gets 4|2 = 6.
        if (y > top)
            code = 1;
        if (y < bottom)
            code |= 2;
        if (x > right)
            code |= 4;
        if (x < left)
            code |= 8;
        return code;
    }

    // Cohen-Sutherland test: true when the segment touches the rectangle
    public static final boolean clipLine(
            int x1, int y1, int x2, int y2,
            int left, int bottom, int right, int top) {
        int clipX = 0, clipY = 0;
        int code1 = outcode(x1, y1, left, bottom, right, top);
        int code2 = outcode(x2, y2, left, bottom, right, top);
        // Each pass moves one outside endpoint onto an edge and recomputes its code. The loop ends
        // when both codes are zero (returns true) or when both ends share an outside region
        // (returns false). The order of the tests is top, bottom, right, then left.
        while ((code1 | code2) != 0) {
            // A shared bit means both ends lie beyond the same edge, so the segment cannot touch
            // the rectangle.
            if ((code1 & code2) != 0)
                return false;
            int outsideCode = (code1 != 0) ? code1 : code2;
            if ((outsideCode & 1) != 0) {
                // Only bit 1 (above top) or bit 2 (below bottom) can select these branches, so the
                // segment straddles that edge and y2 - y1 is never zero here. Integer division
                // truncates toward zero, so the clipped point can sit one unit short of the exact
                // crossing.
                clipX = x1 + (x2 - x1) * (top - y1) / (y2 - y1);
                clipY = top;
            } else if ((outsideCode & 2) != 0) {
                clipX = x1 + (x2 - x1) * (bottom - y1) / (y2 - y1);
                clipY = bottom;
            } else if ((outsideCode & 4) != 0) {
                // Bits 4 and 8 are tested only when the point is neither above nor below, so the
                // segment crosses this vertical edge and x2 - x1 is nonzero.
                clipY = y1 + (y2 - y1) * (right - x1) / (x2 - x1);
                clipX = right;
            } else if ((outsideCode & 8) != 0) {
                clipY = y1 + (y2 - y1) * (left - x1) / (x2 - x1);
                clipX = left;
            }
            // The endpoint whose code was chosen is the one replaced, which keeps the other end
            // fixed for the next pass.
            if (outsideCode == code1) {
                x1 = clipX;
                y1 = clipY;
                code1 = outcode(x1, y1, left, bottom, right, top);
            } else {
                x2 = clipX;
                y2 = clipY;
                code2 = outcode(x2, y2, left, bottom, right, top);
            }
        }
        return true;
    }


    public static int flagMode = 0;
    public static int countdownState;

    public static int countdownStart;
    private void regenHealth() {
        if (Actor.intersects(bounds, GameEngine.player.bounds)) {
            // Heals 6 per tick while touching the hero, capped at GameEngine.hazardMeterMax.
            final  int health = hazardMeter += 6;
            if (health > GameEngine.hazardMeterMax) {
                hazardMeter = GameEngine.hazardMeterMax;
            }
        }
    }

    private void updateByState() {
        updateBounds();
        switch (state) {
            case 0:
                // A left target whose next position (8.8 position plus velocity) overlaps the alt
                // box is caught, unless it has flag 128. The aim angle is mapped to a frame in
                // 20-degree steps, rounded.
                if (GameEngine.cursor != null && (GameEngine.cursor.flags & 128) == 0
                        && clipLine((GameEngine.cursor.fixedX + GameEngine.cursor.velX) >> 8, (GameEngine.cursor.fixedY + GameEngine.cursor.velY) >> 8, GameEngine.cursor.posX, GameEngine.cursor.posY, altBounds[0], altBounds[1], altBounds[2], altBounds[3])) {
                    GameEngine.cursor.setState(12);
                    GameEngine.cursor.frame = (Actor.aimAngle - 30 + 10) / 20;
                }
                touchObjects();
                // falls through to the shared update of states 2 and 3
            case 2:
            case 3:
                regenHealth();
                if (state == 3 && GameEngine.player.state != 58 && Actor.intersects(altBounds, GameEngine.player.bounds)) {
                    pushAside();
                    GameEngine.player.handleEvent(4, 0, 0, this);
                }
                if (state == 3 && GameEngine.player.carrier != null && GameEngine.player.carrier.behavior == 22 && GameEngine.player.carrier.state == 7 && Actor.intersects(altBounds, GameEngine.player.carrier.bounds)) {
                    setState(8);
                    return;
                }
                break;
            case 1:
                return;
            case 4:
                if (Actor.isUseAllowed() && Actor.intersects(GameEngine.player.altBounds, bounds)) {
                    velY = 10 << 8;
                    accelY = 2 << 8;
                    flags |= 16;
                    setState(5);
                    if (param2 > 0) {
                        GameEngine.activate(GameEngine.lookupEntry(param2));
                        GameEngine.player.setState(0);
                        return;
                    }
                }
                break;
            case 5:
                if (touchObjects()) {
                    GameEngine.removeActor(this);
                    return;
                }
                // Tile values 20 and up are treated as solid; the object snaps to the top of its
                // 24 px tile and is removed.
                if (GameEngine.tileAt(posX / 24, posY / 24) >= 20) {
                    velY = 0;
                    posY = posY / 24 * 24;
                    GameEngine.removeActor(this);
                    return;
                }
                break;
            case 8:
                if (atFrameEnd()) {
                    setState(9);
                    return;
                }
                break;
            case 9:
                return;
            case 10:
                velY = GameEngine.baseY + (48 << 8);
                if (posY >= GameEngine.cameraY + param1) {
                    velY = GameEngine.baseY;
                    setState(11);
                    return;
                }
                break;
            case 11:
                if (altBounds[0] != altBounds[2] && Actor.intersects(GameEngine.player.bounds, altBounds)) {
                    GameEngine.player.handleEvent(38, 0, 0, this);
                }
                velY = GameEngine.baseY;
                if (atFrameEnd()) {
                    setState(12);
                    return;
                }
                break;
            case 12:
                if (altBounds[0] != altBounds[2] && Actor.intersects(GameEngine.player.bounds, altBounds)) {
                    GameEngine.player.handleEvent(38, 0, 0, this);
                }
                velY = 0;
                velX = 0;
                if (!isOnScreen()) {
                    GameEngine.removeActor(this);
                    return;
                }
                break;
            case 13:
                if (isOnScreen()) {
                    posY = GameEngine.cameraY + param1;
                }
                if (atFrameEnd()) {
                    posY = GameEngine.cameraY;
                    setState(10);
                    return;
                }
                break;
            case 14:
                if (GameEngine.targetActor == null) {
                    return;
                }
                if (GameEngine.targetActor.bounds[1] > GameEngine.player.posY && flagMode == 1) {
                    velY = GameEngine.baseY - (10 << 8);
                } else {
                    velY = GameEngine.baseY + (10 << 8);
                }
                // In flag mode 0 the object stops on reaching its screen offset. In mode 1 it
                // stops within 7 px of the stored probe row or column.
                if (posY >= GameEngine.cameraY + param1 && flagMode == 0 || (posY > targetY - 7 && posY < targetY + 7 || posX > targetX - 7 && posX < targetX + 7) && flagMode == 1) {
                    velX = 0;
                    velY = GameEngine.baseY;
                    setState(11);
                    return;
                }
                break;
            case 15:
                type = 301;
                if (flagMode == 1) {
                    if (!hurt) {
                        // The first tick in flag mode 1 locks the start point to the hero's
                        // centre; hurt marks that this is done.
                        targetX = (posX = GameEngine.player.bounds[0] + GameEngine.player.bounds[2] >> 1);
                        targetY = (posY = GameEngine.player.bounds[1] + GameEngine.player.bounds[3] >> 1);
                        hurt = true;
                    } else {
                        targetY -= GameEngine.baseY;
                        velY = GameEngine.baseY;
                    }
                } else if (isOnScreen() || flagMode == 0) {
                    posY = GameEngine.cameraY + param1;
                }
                if (atFrameEnd() && GameEngine.targetActor != null) {
                    if (GameEngine.targetActor.bounds[1] - posY != 0) {
                        if (flagMode == 0) {
                            // Horizontal speed is chosen to reach the target's x while covering
                            // its height difference, scaled by 2560 (10 << 8). A zero height
                            // difference keeps the old velX so the division is never by zero.
                            velX = 2560 * (GameEngine.targetActor.bounds[2] - posX) / (GameEngine.targetActor.bounds[1] - posY);
                        } else {
                            velX = 2560 * (GameEngine.targetActor.bounds[2] - targetX) / (GameEngine.targetActor.bounds[1] - posY);
                        }
                    }
                    if (flagMode == 1) {
                        velX = GameEngine.targetActor.bounds[2] < GameEngine.player.posX ? Math.abs(velX) : -Math.abs(velX);
                    }
                    posX = GameEngine.targetActor.bounds[2];
                    posY = GameEngine.targetActor.bounds[1];
                    if (flagMode == 1) {
                        GameEngine.targetActor.setState(5);
                    } else {
                        GameEngine.targetActor.setState(2);
                    }
                    setState(14);
                    return;
                }
                break;
            case 16:
                if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                    GameEngine.player.handleEvent(38, 0, 0, this);
                }
                if (!isOnScreen()) {
                    GameEngine.removeActor(this);
                }
                break;
        }
    }

    private void updateRope() {
        if (swingVel != 0 || swingAngle != 0) {
            int prevVel = swingVel;
            // Pendulum step: velocity is added twice into the angle, then pulled back by the sine
            // of the angle, which gives a restoring force toward zero.
            swingAngle += swingVel << 1;
            swingVel -= GameEngine.sinOf(swingAngle >> 8) << 1;
            // A swing-type 1 rope lets go of the hero when velocity changes sign, at the top of
            // the arc, facing the side it swung to.
            if (mode == 1 && carried == GameEngine.player && param4 == 1 && prevVel * swingVel < 0) {
                GameEngine.player.facingLeft = swingAngle < 0;
                GameEngine.player.release();
            }
            int prevDir = hookStage;
            hookStage = swingAngle > 0 ? 1 : -1;
            // Each time the rope crosses the vertical, one eighth of the velocity is lost, so the
            // swing damps out.
            if (prevDir != hookStage) {
                swingVel -= swingVel >> 3;
            }
        }

        if (mode == 1) {
            if (carried == GameEngine.player) {
                GameEngine.player.handleRopeInput();
            }

            if (mode == 1) {
                placeRider(carried);
                if (param4 == 2) {
                    if (GameEngine.player.attached == null) {
                        GameEngine.player.spawnChild(14, 13, 11, 302);
                    }

                    GameEngine.player.attached.posY = (GameEngine.player.bounds[1] + GameEngine.player.bounds[3]) / 2;
                    GameEngine.player.attached.posX = GameEngine.player.posX;
                    GameEngine.player.attached.facingLeft = false;
                }
            }
        }

        int grabIndex;
        // Grabbing needs the hero in a solid state, not already holding this rope and without bit
        // 64 in mode. The rope must be idle (mode 0) and a grab point must be in reach.
        if (Actor.isAirborneState(GameEngine.player.state) && GameEngine.player.carried != this && (GameEngine.player.mode & 64) == 0 && mode == 0 && (grabIndex = findGrabIndex(GameEngine.player)) >= 0) {
            useItem(0);
            GameEngine.consumeInput();
            ropeLength = grabIndex;
            mode = 1;
            carried = GameEngine.player;
            GameEngine.player.carried = this;
            GameEngine.player.type = 101;
            // The hero's facing gives the first push, 1 degree and 2 velocity units in 8.8. Type 1
            // multiplies this by 4.
            if (GameEngine.player.facingLeft) {
                swingAngle += -256;
                swingVel += -512;
            } else {
                swingAngle += 256;
                swingVel += 512;
            }

            if (param4 == 1) {
                swingAngle *= 4;
                swingVel *= 4;
            }

            placeRider(GameEngine.player);
            GameEngine.player.mode |= 64;
            GameEngine.player.setState(96);
        }

        // Clamp to 80 degrees each way (20480 = 80 << 8) and stop there, so the swing never goes
        // over the top.
        if (swingAngle < -20480) {
            swingAngle = -20480;
            swingVel = 0;
        }

        if (swingAngle > 20480) {
            swingAngle = 20480;
            swingVel = 0;
        }

        if ((swingAngle & -128) == 0 && (swingVel & -128) == 0) {
            swingVel = 0;
            swingAngle = 0;
        }
    }

    private void placeRider(Enemy rider) {
        // The rider hangs ropeLength segments of 12 px down the rope at the current angle;
        // swingAngle keeps 8 fractional bits, so >> 8 gives the table angle for sinOf/cosOf.
        int length = ropeLength * 3072;
        int angle = swingAngle >> 8;
        int offsetX = length * GameEngine.sinOf(angle) >> 8;
        int offsetY = length * GameEngine.cosOf(angle) >> 8;
        rider.fixedX = fixedX + offsetX;
        // Offset by the rider's height in 8.8 so the rope end meets the top of its box rather than
        // its base.
        rider.fixedY = fixedY + offsetY + (rider.bounds[3] - rider.bounds[1] << 8);
        rider.posX = rider.fixedX >> 8;
        rider.posY = rider.fixedY >> 8;
        // Zero all motion so the rope alone moves the rider this tick; otherwise physics would
        // drift it off the rope end.
        rider.accelY = 0;
        rider.accelX = 0;
        rider.velY = 0;
        rider.velX = 0;
    }

    private void release() {
        if (carried.param4 == 1) {
            setState(26);
            velX = facingLeft ? -9 << 8 : 9 << 8;
            velY = -10 << 8;
        } else {
            setState(51);
            velX = facingLeft ? -12 << 8 : 12 << 8;
            velY = -15 << 8;
            // A wall right ahead cancels the sideways jump, leaving only the vertical part.
            if (isBlockedAhead()) {
                velX = 0;
            }
        }

        if (carried.param4 == 2) {
            GameEngine.player.releaseLink();
        }

        // Unlink both sides; a stale carried reference would keep placeRider moving the hero.
        carried.mode = 0;
        carried.carried = null;
        // Clears bit 64 (-65 is ~64), the "on a rope" bit that blocks an immediate regrab in
        // updateRope.
        mode &= -65;
    }

    private void handleRopeInput() {
        if (carried.param4 == 1) {
            return;
        } else {
            Actor rope = carried;
            if (GameEngine.isKeyHeld(65568)) {
                setState(101);
            } else if (GameEngine.isKeyPressed(4112)) {
                if (!facingLeft) {
                    facingLeft = true;
                } else {
                    release();
                }
            } else if (GameEngine.isKeyPressed(8256)) {
                if (facingLeft) {
                    facingLeft = false;
                } else {
                    release();
                }
            } else if (GameEngine.isKeyHeld(2)) {
                facingLeft = true;
                release();
            } else if (GameEngine.isKeyHeld(8)) {
                facingLeft = false;
                release();
            } else if (GameEngine.isKeyHeld(8256)) {
                // Pumping only adds energy while the rope moves with the push from the back side
                // of the arc. Near centre the angle jumps straight to 5 degrees (1280) so the
                // swing starts at once.
                if (rope.swingAngle <= 0 && rope.swingVel >= 0) {
                    if (rope.swingAngle > 0 || rope.swingAngle <= -1280) {
                        rope.swingAngle += 512;
                    } else {
                        rope.swingAngle = -1280;
                    }

                    // The push shrinks as the angle nears the 80 degree clamp: at -1280 it adds
                    // (20480 - 1280) / 80 = 240.
                    rope.swingVel += (20480 + rope.swingAngle) / 80;
                }

                setState(!facingLeft ? 99 : 100);
            } else if (GameEngine.isKeyHeld(4112)) {
                if (rope.swingAngle >= 0 && rope.swingVel <= 0) {
                    if (rope.swingAngle < 0 || rope.swingAngle >= 1280) {
                        rope.swingAngle -= 512;
                    } else {
                        rope.swingAngle = 1280;
                    }

                    rope.swingVel -= (20480 - rope.swingAngle) / 80;
                }

                setState(facingLeft ? 99 : 100);
            } else if (GameEngine.isKeyHeld(16388)) {
                // Climbing up is only allowed while the rope is still; otherwise the input just
                // stops the swing. ropeLength never goes below 1.
                if (rope.swingVel == 0 && rope.swingAngle == 0) {
                    if (state == 96 || state == 98 || state == 97 && frame == 0) {
                        if (rope.ropeLength - 2 >= 0) {
                            rope.ropeLength -= 1;
                            setState(97);
                        } else {
                            setState(96);
                        }
                    } else if (state != 97 && atFrameEnd()) {
                        setState(96);
                    }
                } else {
                    rope.swingVel = 0;
                    rope.swingAngle = 0;
                }
            } else if (GameEngine.isKeyHeld(33024)) {
                if (rope.swingVel == 0 && rope.swingAngle == 0) {
                    // Climbing past the last grabbable segment drops the hero off the bottom with
                    // a downward velocity. This repeats release() without the jump.
                    if (rope.ropeLength + 2 > rope.ropeSegments - 2) {
                        setState(51);
                        velX = 0;
                        velY = 10 << 8;
                        if (carried.param4 == 2) {
                            GameEngine.player.releaseLink();
                        }

                        carried.mode = 0;
                        carried.carried = null;
                        mode &= -65;
                    } else {
                        rope.ropeLength += 1;
                        setState(60);
                    }
                } else {
                    rope.swingVel = 0;
                    rope.swingAngle = 0;
                }
            } else if (state != 96 && (atFrameEnd() || frame == 0)) {
                setState(96);
            }

        }
    }

    private int findGrabIndex(Enemy rider) {
        // Grab reach is ropeSegments segments of 12 px each in 8.8 fixed point; the rider must be at
        // or below the anchor and within reach sideways. Vertically it may be up to 64 px (16384)
        // further below.
        int reach = 3072 * ropeSegments;
        if (rider.fixedY < fixedY) {
            return -1;
        } else if (rider.fixedX > fixedX + reach) {
            return -1;
        } else if (rider.fixedX < fixedX - reach) {
            return -1;
        } else if (rider.fixedY > fixedY + reach + 16384) {
            return -1;
        } else {
            int[] riderBounds = rider.updateBounds();
            if (facingLeft) {
                riderBounds[0] = (rider.fixedX >> 8) - 24;
                riderBounds[2] = rider.fixedX >> 8;
            } else {
                riderBounds[0] = rider.fixedX >> 8;
                riderBounds[2] = (rider.fixedX >> 8) + 24;
            }

            int length = 3072 * ropeLength;
            int angle = swingAngle >> 8;
            int offsetX = length * GameEngine.sinOf(angle) >> 8;
            int offsetY = length * GameEngine.cosOf(angle) >> 8;
            // The rope box spans from the anchor to the swung end, widened by 4 px each side, so a
            // rider at either side of a tilted rope can hit it.
            if (offsetX > 0) {
                bounds[0] = (fixedX >> 8) - 4;
                bounds[2] = (fixedX + offsetX >> 8) + 4;
            } else {
                bounds[0] = (fixedX + offsetX >> 8) - 4;
                bounds[2] = (fixedX >> 8) + 4;
            }

            bounds[1] = fixedY >> 8;
            // The bottom of the box is the swung end plus the part of the rope below the hinge
            // (reach - length), which hangs straight down.
            bounds[3] = fixedY + offsetY + reach - length >> 8;
            if (!Actor.intersects(riderBounds, bounds)) {
                return -1;
            } else {
                // Segment index from vertical distance below the anchor in 8.8 fixed point: 3072
                // is 12 pixels per segment and 6144 skips the first two segments. A rider 60 px
                // below gives (15360 - 6144) / 3072 = 3.
                int index = (rider.fixedY - fixedY - 6144) / 3072;
                if (index < 0) {
                    index = 0;
                }

                if (index > ropeSegments - 2) {
                    index = ropeSegments - 2;
                }

                // This check can only pass when ropeSegments is below 2, because the clamp above then
                // forces the index negative.
                if (index < 0) {
                    return -1;
                } else {
                    // grab points sit on even segments only
                    return index & 0xfffe;
                }
            }
        }
    }

    private void paintSegments(Graphics graphics) {
        int screenX = 0 + (fixedX >> 8) - GameEngine.cameraX;
        int screenY = 0 + (fixedY >> 8) - GameEngine.cameraY;
        int angle = swingAngle;
        int stepX = 3072 * GameEngine.sinOf(angle >> 8) >> 8;
        int stepY = 3072 * GameEngine.cosOf(angle >> 8) >> 8;
        // Picks one of the tilted segment frames per 22.5 degrees (5760 = 22.5 << 8). The offset
        // 23040 moves -90 degrees to 0, and 2880 rounds to the nearest frame.
        int segmentFrame = (angle + 23040 + 2880) / 5760;
        int swingLength = ropeLength;
        int totalLength = ropeSegments;
        int segX = screenX << 8;
        // With no sideways step the rope hangs straight, so only one tilted segment is drawn and
        // the rest use the straight frame.
        if (stepX == 0) {
            swingLength = 1;
        }

        sprite.drawFrame(graphics, 9, screenX, screenY, flags, 0, 0);
        int segY = (screenY << 8) + 3072;

        for (int seg = 1; seg <= swingLength; seg++) {
            sprite.drawFrame(graphics, segmentFrame, segX >> 8, segY >> 8, 0, 0, 0);
            segX += stepX;
            segY += stepY;
        }

        int endX = segX >> 8;
        int endY = segY >> 8;

        // Segments below the hinge hang straight down, 12 px apart.
        for (int seg = swingLength + 1; seg <= totalLength; seg++) {
            sprite.drawFrame(graphics, 4, endX, endY, 0, 0, 0);
            endY += 12;
        }

    }

    private void updateTrigger() {
        if (state == 32) {
            if (posY >= GameEngine.cameraY + param1) {
                // The countdown starts only once, when countdownState is negative and the cheat is
                // off; tick - -15 is tick + 15.
                if (!companionFreed && countdownState < 0) {
                    countdownState = 0;
                    countdownStart = GameEngine.clock - -15;
                }

                posY = GameEngine.cameraY + param1;
                if (GameEngine.player.state == 6 || atFrameEnd()) {
                    GameEngine.removeActor(this);
                }
            }
        } else if (bounds != null) {
            if (Actor.intersects(GameEngine.player.bounds, bounds)) {
                param2 = 1;
            }

            // A one-shot trigger: param2 records that the hero entered, and the object is removed
            // once the hero leaves.
            if (param2 == 1 && !Actor.intersects(GameEngine.player.bounds, bounds)) {
                GameEngine.removeActor(this);
            }

        }
    }

    private void updateState() {
        if ((flags & 64) == 0) {
            updateBounds();
            switch (state) {
                case 0:
                case 3: {
                    // The hero counts as enclosed only when strictly inside the platform's
                    // horizontal span while overlapping it.
                    int enclosed = bounds[0] < GameEngine.player.bounds[0] && bounds[2] > GameEngine.player.bounds[2] && Actor.intersects(bounds, GameEngine.player.bounds) ? 1 : 0;
                    if (enclosed != 0) {
                        Actor.grabbed = this;
                    }

                    if (posY != param1) {
                        ++timer;
                        // After rangeMax ticks away from rest, the linked type 27 object gets flag
                        // 32 cleared (-33 is ~32), once; param2 = -1 marks it done.
                        if (timer > rangeMax && param2 != -1) {
                            Actor linked;
                            if ((linked = GameEngine.findActor(param2)) != null && linked.behavior == 27 && (linked.state == 0 || linked.state == 3)) {
                                linked.flags &= -33;
                            }

                            param2 = -1;
                        }
                    }

                    if (velY != 0) {
                        if (velY > 0) {
                            // Moving down: the swept area from rangeMin to the current cell is
                            // passed to adjustBounds, and rangeMin only moves on whole 24 px rows.
                            if (posY - rangeMin <= velY >> 8) {
                                bounds[1] = rangeMin;
                                bounds[3] = posY + 24;
                                markTiles(bounds, true);
                            }

                            if ((posY - rangeMin) / 24 > 0) {
                                rangeMin = posY;
                            }
                        } else if ((rangeMin - posY) / 24 > 0) {
                            bounds[1] = posY;
                            bounds[3] = rangeMin;
                            markTiles(bounds, false);
                            rangeMin = posY;
                        }

                        if (bounds[0] > GameEngine.player.bounds[2] || bounds[2] < GameEngine.player.bounds[0]) {
                            Actor.grabbed = null;
                        }

                        // stop once the next step would overshoot the resting position
                        if (Math.abs(posY + (velY >> 8) - param1) > Math.abs(posY - param1)) {
                            if (param2 != -1) {
                                Actor linked;
                                if ((linked = GameEngine.findActor(param2)) != null && linked.behavior == 27 && (linked.state == 0 || linked.state == 3)) {
                                    linked.flags &= -33;
                                }

                                param2 = -1;
                            }

                            // A hero riding the platform is left standing at its final height with
                            // no vertical motion.
                            if (Actor.grabbed == this) {
                                GameEngine.player.accelY = 0;
                                GameEngine.player.velY = 0;
                                GameEngine.player.posY = posY;
                                Actor.grabbed = null;
                            }

                            flags |= 64;
                            velY = 0;
                            posY = param1;
                            markTiles(bounds, false);
                        }

                        if (Actor.grabbed != this && enclosed == 0) {
                            if (Actor.intersects(bounds, GameEngine.player.bounds)) {
                                if (GameEngine.player.state != 41 && GameEngine.player.state != 71 && GameEngine.player.state != 69 && GameEngine.player.state != 70) {
                                    // A hero caught in the moving platform is squashed, except in
                                    // states 41, 51, 69, 70 and 71, where it is carried along.
                                    if (GameEngine.player.state != 51 && Actor.isAirborneState(GameEngine.player.state)) {
                                        GameEngine.player.launch(0);
                                        return;
                                    }
                                    break;
                                }
                                GameEngine.player.velY = velY;
                                GameEngine.player.posY = posY;
                                return;
                            }
                            break;
                        }

                        GameEngine.player.updateBounds();
                        if (velY != 0) {
                            GameEngine.player.velY = velY;
                            GameEngine.player.posY = posY;
                            return;
                        }
                        break;
                    }

                    if (Actor.grabbed == this && enclosed == 0) {
                        if (velY != 0) {
                            GameEngine.player.velY = velY;
                            GameEngine.player.posY = posY;
                        }

                        Actor.grabbed = null;
                        return;
                    }
                    break;
                }
                case 1:
                    flags |= 16;
                    // The camera follows this object while the hero is within 120 px and moving in
                    // its direction.
                    if (Math.abs(GameEngine.player.posX - posX) < 120 && (facingLeft ? GameEngine.player.velX <= 0 : GameEngine.player.velX >= 0) && GameEngine.player.state != 0 && GameEngine.player.state != 58) {
                        GameEngine.focus = this;
                    } else {
                        GameEngine.focus = GameEngine.player;
                    }

                    velX = facingLeft ? 6 << 8 : -6 << 8;
                    if (GameEngine.player.posX - posX > 200) {
                        velX = Math.abs(GameEngine.player.velX) > 10 << 8 ? GameEngine.player.velX : facingLeft ? 10 << 8 : -10 << 8;
                    }

                    if (Actor.intersects(bounds, GameEngine.player.bounds)) {
                        velX = 0;
                        GameEngine.focus = GameEngine.player;
                        GameEngine.player.setState(58);
                        return;
                    }
                    break;
                case 2:
                    flags |= 16;
                    GameEngine.focus = GameEngine.player;
                    type = 302;
                    posX = GameEngine.cameraX + 150;
                    velY = -1 << 8;
                    if (GameEngine.player.posY - posY > 200) {
                        velY = GameEngine.player.velY;
                    }

                    if (Actor.intersects(bounds, GameEngine.player.bounds)) {
                        GameEngine.player.setState(58);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void saveProgress() {
        if (GameEngine.kindTable[GameEngine.currentIndex] == 3) {
            // For slot type 3 the save fires once the hero is above this object with no pending
            // flag; other slots need contact.
            if (GameEngine.pendingFlag != 0 || posY < GameEngine.player.posY) {
                return;
            }
        } else if (!Actor.intersects(bounds, GameEngine.player.bounds)) {
            return;
        }

        // Field 14 keeps the highest slot reached and never goes down.
        if (GameEngine.readSave(GameEngine.saveData, 14) < GameEngine.currentIndex) {
            GameEngine.writeSave(GameEngine.saveData, 14, GameEngine.currentIndex);
        }

        // Each field is cast to short, so values outside -32768..32767 wrap.
        GameEngine.writeSave(GameEngine.saveData, 15, id);
        GameEngine.writeSave(GameEngine.saveData, 16, posX);
        GameEngine.writeSave(GameEngine.saveData, 18, posY);
        GameEngine.writeSave(GameEngine.saveData, 20, GameEngine.player.facingLeft ? 1 : 0);
        GameEngine.writeSave(GameEngine.saveData, 22, Actor.abilityMask);
        GameEngine.writeSave(GameEngine.saveData, 24, Actor.selectedItem);
        GameEngine.writeSave(GameEngine.saveData, 32, GameEngine.stats[0]);
        GameEngine.writeSave(GameEngine.saveData, 34, GameEngine.stats[3]);
        // The stat is stored in thousands, so it fits a short; the remainder is lost on load.
        GameEngine.writeSave(GameEngine.saveData, 36, GameEngine.stats[2] / 1000);
        GameEngine.writeSave(GameEngine.saveData, 38, GameEngine.stats[4]);
        GameEngine.writeSave(GameEngine.saveData, 26, GameEngine.savedAmmo);
        GameEngine.writeSave(GameEngine.saveData, 28, GameEngine.savedThrowCount);
        GameEngine.writeSave(GameEngine.saveData, 30, GameEngine.savedHealth);
        GameEngine.removeActor(this);

        // Snapshot actors tagged -98 are skipped from saving.
        for (int slot = 0; slot < GameEngine.actorCount; ++slot) {
            if (GameEngine.actors[slot] != null && GameEngine.actors[slot].saveTag != -98) {
                GameEngine.saveActor(GameEngine.actors[slot], GameEngine.actors[slot].saveTag);
            }
        }

        for (int slot = 0; slot < GameEngine.recordCount; ++slot) {
            if (GameEngine.recordMarks[slot] == -99) {
                GameEngine.savedRecordMarks[slot * 14] = -99;
            }
        }

    }


    static final void blinkCursor() {
        // The stroke style is restored afterwards so the shared Graphics is left as it was found.
        int strokeStyle = Actor.graphics.getStrokeStyle();
        Actor.graphics.setColor(153);
        if (blinkFrame % 2 == 0) {
            Actor.graphics.setStrokeStyle(1);
            Actor.graphics.drawRect(0, cursorY, cursorWidth, cursorHeight);
        } else {
            Actor.graphics.setStrokeStyle(0);
            Actor.graphics.drawRect(0, cursorY, cursorWidth, cursorHeight);
        }
        Actor.graphics.setStrokeStyle(strokeStyle);
        ++blinkFrame;
    }

    public static final void addAbilities(int mask) {
        Actor.abilityMask |= mask;
    }

    public static final void drawDottedLine(Graphics graphics, Drawable sprite, int spriteId, int x1, int y1, int x2, int y2) {
        x1 -= GameEngine.cameraX << 8;
        x2 -= GameEngine.cameraX << 8;
        y1 -= GameEngine.cameraY << 8;
        y2 -= GameEngine.cameraY << 8;
        int distance = GameEngine.distance(x1 - x2, y1 - y2);
        int steps;
        // Dot spacing in 8.8: 5 px for sprite 75, 10 px otherwise. A gap shorter than one step
        // draws a single dot at the end point.
        if (spriteId == 75) {
            steps = distance / 1280;
        } else {
            steps = distance / 2560;
        }
        if (steps == 0) {
            sprite.drawFrame(graphics, spriteId, x2 >> 8, y2 >> 8, 0, 0, 0);
        } else {
            // Dots start at x1 and stop one step short of x2; integer division can leave the last
            // gap slightly longer.
            int deltaX = (x2 - x1) / steps;
            int deltaY = (y2 - y1) / steps;
            for (int i = 0; i < steps; ++i) {
                sprite.drawFrame(graphics, spriteId, x1 + i * deltaX >> 8, y1 + i * deltaY >> 8, 0, 0, 0);
            }
        }
    }

    private void updateItem() {
        // States 1, 7 and 12 travel toward the probe point until flag 128 is set
        if ((state == 1 || state == 7 || state == 12) && (flags & 128) == 0) {
            if (GameEngine.tileAt(posX / 24, posY / 24) == 20) {
                flags |= 128;
            }

            if (isFacingTo(GameEngine.player) && intersects(bounds, GameEngine.player.bounds)) {
                GameEngine.player.handleEvent(4, 0, 0, this);
                flags |= 128;
            }

            frame = GameEngine.angleOf(Actor.scanX - Actor.targetX, Actor.scanY - Actor.targetY);
            int dist;
            if ((dist = GameEngine.distance(Actor.scanX - Actor.targetX, Actor.scanY - Actor.targetY)) == 0) {
                GameEngine.player.useItem(0);
                if (GameEngine.player.state != 46 && GameEngine.player.state != 49 && GameEngine.player.state != 50 && GameEngine.player.state != 48) {
                    GameEngine.player.tryAction();
                } else {
                    GameEngine.player.setState(47);
                }

                GameEngine.cursor.setState(1);
                GameEngine.cursor.flags |= 128;
            } else {
                // Step length 5120 (20 px in 8.8 fixed point) along the unit direction; e.g. an
                // offset of (300, 400) with dist 500 gives a step of (3072, 4096).
                int destX = (Actor.scanX - Actor.targetX) * 5120 / dist + fixedX;
                int destY = (Actor.scanY - Actor.targetY) * 5120 / dist + fixedY;
                // The next step would overshoot the probe point
                if (Math.abs(destX - fixedX) + Math.abs(destY - fixedY) > Math.abs(Actor.scanX - fixedX) + Math.abs(Actor.scanY - fixedY)) {
                    // Only states 1 and 12 resolve a hit on the target; state 7 just stops at the
                    // point where it would overshoot.
                    if (state == 1 || state == 12) {
                        if (Actor.target != null) {
                            if (Actor.target.behavior == 11 && Actor.target.state != 0 && Actor.target.state != 43 && Actor.target.state != 54 && Actor.target.state != 55 && Actor.target.state != 30 && Actor.target.state != 57) {
                                Actor.target.updateBounds();
                                // Shifting by 7 turns the bounds sum into a doubled centre in 8.8
                                // fixed point, the same as ((left + right) / 2) << 8.
                                destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                // Resetting the chain counter only while the player's mode is 1 or
                                // less keeps combo counting in the higher modes.
                                Actor.lastNear = null;
                                if (GameEngine.player.mode <= 1) {
                                    GameEngine.holdTimer = 0;
                                }

                                if (Actor.target.state != 33 && Actor.target.state != 32 && Actor.target.state != 34) {
                                    // Target states below 38 react with state 6 and pay the
                                    // difficulty-scaled cost; higher states react with 53 and pay
                                    // nothing.
                                    if (Actor.target.state < 38) {
                                        if (Actor.target.isFacingTo(GameEngine.player)) {
                                            Actor.target.setState(6);
                                            Actor.target.speedLimit -= hitDamage[GameEngine.difficulty];
                                        } else {
                                            // A hit from behind drops the speed limit to zero, so
                                            // the next check always moves the target to state 21.
                                            Actor.target.speedLimit = 0;
                                        }

                                        if (Actor.target.speedLimit <= 0) {
                                            Actor.target.setState(21);
                                        }
                                    } else {
                                        if (Actor.target.isFacingTo(GameEngine.player)) {
                                            Actor.target.setState(53);
                                        } else {
                                            Actor.target.speedLimit = 0;
                                        }

                                        if (Actor.target.speedLimit <= 0) {
                                            Actor.target.setState(21);
                                        }
                                    }
                                } else {
                                    Actor.target.setState(25);
                                    // Linking to null frees the target from whatever it was
                                    // attached to before it enters state 25.
                                    Actor.target.linkTo(null);
                                }
                            } else if ((Actor.target.behavior != 7 || Actor.target.state == 23 || Actor.target.state == 29) && (Actor.target.behavior != 33 || Actor.target.state == 17) && (Actor.target.behavior != 32 || Actor.target.state == 44) && (Actor.target.behavior != 17 || Actor.target.state == 61 || Actor.target.state == 65)) {
                                if (Actor.target.behavior == 4 && Actor.target.state == 87) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(88);
                                } else if (Actor.target.behavior == 4 && (Actor.target.state == 72 || Actor.target.state == 73)) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    if (Actor.target.state == 72) {
                                        GameEngine.playSfx(9);
                                        Actor.target.setState(74);
                                        // The carrier field may be null, so it is checked before
                                        // its state changes.
                                        if (Actor.target.carrier != null) {
                                            Actor.target.carrier.setState(71);
                                        }
                                    }
                                } else if (Actor.target.behavior == 4 && Actor.target.state == 23) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(24);
                                    Actor linked;
                                    // Follows a param2 chain of up to three actors: a type 3 link,
                                    // then a type 4, then a final type 4, checking each type
                                    // before changing its state.
                                    if ((linked = GameEngine.findActor(Actor.target.param2)) != null && linked.behavior == 3) {
                                        linked.setState(10);
                                        Actor next = GameEngine.findActor(linked.param2);
                                        // Clearing param2 breaks the link so the chain cannot be
                                        // walked again.
                                        linked.param2 = -1;
                                        if (next != null && next.behavior == 4) {
                                            next.setState(22);
                                            Actor last;
                                            if ((last = GameEngine.findActor(next.param2)) != null && last.behavior == 4) {
                                                GameEngine.playSfx(9);
                                                last.setState(4);
                                            }
                                        }
                                    }
                                } else if (Actor.target.behavior == 12 && Actor.target.state == 4) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(5);
                                    // The push-back is applied together with a downward
                                    // acceleration, so the target falls afterward.
                                    Actor.target.velY = 2560;
                                    Actor.target.accelY = 512;
                                } else if (Actor.target.behavior == 19 && Actor.target.state == 2) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(3);
                                } else if (Actor.target.behavior == 3 && Actor.target.state == 18) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(19);
                                } else if (Actor.target.behavior == 3 && Actor.target.state == 33) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    Actor.target.setState(34);
                                    Actor.target.velY = 2560;
                                    Actor.target.accelY = 512;
                                } else if (Actor.target.behavior == 3 && Actor.target.state == 30) {
                                    Actor.target.updateBounds();
                                    destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                    destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                    // Only state 12 shatters a type 3 target in state 30; state 1
                                    // passes through it with no effect.
                                    if (state == 12) {
                                        Actor.target.markTiles(Actor.target.bounds, true);
                                        Actor.target.setState(37);
                                    }
                                }
                            } else {
                                Actor.target.updateBounds();
                                destX = Actor.target.bounds[0] + Actor.target.bounds[2] << 7;
                                destY = Actor.target.bounds[1] + Actor.target.bounds[3] << 7;
                                if (Actor.target.behavior == 7) {
                                    Actor.target.setState(22);
                                } else if (Actor.target.behavior == 33) {
                                    Actor.target.speedLimit -= hitDamage[GameEngine.difficulty];
                                    if (Actor.target.speedLimit < 0) {
                                        Actor.target.setState(17);
                                    } else {
                                        Actor.target.setState(10);
                                    }
                                } else if (Actor.target.behavior == 32) {
                                    // Type 32 pays the cooldown table instead of the cost table,
                                    // and its speed limit is never checked here.
                                    Actor.target.speedLimit -= heavyHitDamage[GameEngine.difficulty];
                                    // Type 32 states 45 to 51 get the alternate reaction, state
                                    // 55.
                                    if (Actor.target.state >= 45 && Actor.target.state <= 51) {
                                        Actor.target.setState(55);
                                    } else {
                                        Actor.target.setState(42);
                                    }
                                } else if (Actor.target.behavior == 17) {
                                    Actor.target.setState(60);
                                }
                            }

                            // Clearing the target makes each hit resolve once, even if this actor
                            // is updated again.
                            Actor.target = null;
                        } else {
                            // With no target the actor snaps exactly to the probe point rather
                            // than stepping past it.
                            destX = Actor.scanX;
                            destY = Actor.scanY;
                        }
                    }

                    // The reticle is flagged to stop together with this actor, whether or not
                    // anything was hit.
                    GameEngine.cursor.setState(1);
                    GameEngine.cursor.flags |= 128;
                }

                // Fixed-point destination back to pixels; the velocity is zeroed because the
                // position is set directly.
                posX = destX >> 8;
                posY = destY >> 8;
                velY = 0;
                velX = 0;
            }
        } else {
            if (state == 26 && intersects(bounds, GameEngine.player.bounds)) {
                // The unlock popup is shown only the first time GameEngine.tryEvent succeeds, but the pickup
                // effect always applies.
                if (GameEngine.tryEvent(0, 0, 30, -1)) {
                    GameEngine.consumeInput();
                    GameEngine.cueSound(21);
                }

                // Lives are refilled to the difficulty-indexed value from maxThrowCount.
                Actor.throwCount = Actor.maxThrowCount[GameEngine.difficulty];
                GameEngine.playSfx(8);
                GameEngine.player.setState(112);
                GameEngine.refreshHud();
                // The player is stopped in place for the pickup pose, state 112.
                GameEngine.player.accelY = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.velX = 0;
                // The pickup removes itself after it is collected, so it cannot be taken twice.
                GameEngine.removeActor(this);
            } else if (state == 25 && intersects(bounds, GameEngine.player.bounds)) {
                if (GameEngine.tryEvent(0, 0, 31, -1)) {
                    GameEngine.consumeInput();
                    GameEngine.cueSound(21);
                }

                // Ammo is refilled to the difficulty-indexed value from maxAmmo.
                Actor.ammo = Actor.maxAmmo[GameEngine.difficulty];
                GameEngine.playSfx(8);
                GameEngine.player.setState(112);
                GameEngine.refreshHud();
                GameEngine.player.accelY = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.velX = 0;
                GameEngine.removeActor(this);
            } else if (state == 13 && intersects(bounds, GameEngine.player.bounds)) {
                if (GameEngine.tryEvent(0, 0, 30, -1)) {
                    GameEngine.cueSound(21);
                    GameEngine.consumeInput();
                }

                // Pickups 13, 0 and 11 also set a flag bit and grant an item; pickups 26 and 25
                // only refill.
                addAbilities(4);
                Actor.throwCount = Actor.maxThrowCount[GameEngine.difficulty];
                GameEngine.player.useItem(4);
                GameEngine.playSfx(8);
                GameEngine.player.setState(112);
                GameEngine.refreshHud();
                GameEngine.player.accelY = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.velX = 0;
                GameEngine.removeActor(this);
            } else if (state == 0 && intersects(bounds, GameEngine.player.bounds)) {
                if (GameEngine.tryEvent(0, 0, 31, -1)) {
                    GameEngine.consumeInput();
                    GameEngine.cueSound(21);
                }

                addAbilities(1);
                Actor.ammo = Actor.maxAmmo[GameEngine.difficulty];
                GameEngine.player.useItem(1);
                GameEngine.playSfx(8);
                GameEngine.player.setState(112);
                GameEngine.refreshHud();
                GameEngine.player.accelY = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.velX = 0;
                GameEngine.removeActor(this);
            } else if (state == 11 && intersects(bounds, GameEngine.player.bounds)) {
                if (GameEngine.tryEvent(0, 0, 32, -1)) {
                    GameEngine.consumeInput();
                    GameEngine.cueSound(21);
                }

                addAbilities(2);
                GameEngine.player.useItem(2);
                GameEngine.playSfx(8);
                GameEngine.player.setState(112);
                GameEngine.refreshHud();
                GameEngine.player.accelY = GameEngine.player.accelX = GameEngine.player.velY = GameEngine.player.velX = 0;
                GameEngine.removeActor(this);
            } else {
                switch (state) {
                    case 14:
                        // Waits for the arming animation, then becomes the explosion in state 15.
                        if (atFrameEnd()) {
                            updateBounds();
                            triggerNearbyEvents();
                            setState(15);
                        }
                        break;
                    case 15:
                        // Frame 1 at tick 0 happens once per animation, so the sound plays only
                        // once.
                        if (frame == 1 && tick == 0) {
                            GameEngine.playSfx(15);
                        }

                        updateBounds();
                        triggerNearbyEvents();
                        // The explosion hurts the player through altBounds, the blast area, and
                        // not through the body bounds.
                        if (intersects(altBounds, GameEngine.player.bounds)) {
                            GameEngine.player.handleEvent(4, 0, 0, this);
                        }

                        if (atFrameEnd()) {
                            GameEngine.removeActor(this);
                        }
                        break;
                    case 16:
                        // Drift acceleration of 85 against the facing direction, plus gravity.
                        accelX = facingLeft ? 85 : -85;
                        accelY = 512;
                        // Touching anything that reacts turns the bomb straight into an explosion.
                        if (triggerNearbyEvents()) {
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                            setState(15);
                        }

                        // Velocity opposing the facing direction is clamped to zero so the drift
                        // cannot reverse the motion.
                        if (facingLeft) {
                            if (velX > 0) {
                                velX = 0;
                            }
                        } else if (velX < 0) {
                            velX = 0;
                        }

                        // Bounce off walls by snapping to the tile edge and reversing
                        if (velX != 0 && hasWallAheadOfBox()) {
                            if (facingLeft) {
                                // Snapping to the 24-pixel tile edge keeps the box from sinking
                                // into the wall before it turns around.
                                posX = posX / 24 * 24;
                            } else {
                                posX = (posX / 24 + 1) * 24;
                            }

                            facingLeft = !facingLeft;
                            // Each wall bounce keeps half the horizontal speed.
                            velX = -velX / 2;
                        }

                        // Tiles of 12 and above count as solid ground for landing.
                        if (velY >= 0 && GameEngine.tileAt(posX / 24, posY / 24) >= 12) {
                            // A fast fall (over 2048) bounces back at half speed; a slow impact
                            // (speed under 1024) comes to rest and explodes.
                            if (velY > 2048) {
                                velY = -velY / 2;
                            } else if (GameEngine.distance(velX, velY) < 1024) {
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                setState(15);
                            } else {
                                velY = 0;
                            }
                        }
                        break;
                    case 17:
                        if (triggerNearbyEvents()) {
                            GameEngine.removeActor(this);
                        } else {
                            // The player can grab the object only while it rests on the floor or
                            // is held, and only with that key combination.
                            if (intersects(bounds, GameEngine.player.bounds) && GameEngine.player.isFacingTo(this) && (onFloor || grabbed != null) && GameEngine.isKeyPressed(65568)) {
                                GameEngine.player.setState(156);
                            }

                            if (intersects(altBounds, GameEngine.player.altBounds)) {
                                if (GameEngine.player.state == 156) {
                                    // The throw applies only when the object is not already moving
                                    // away from the player, so a thrown object is not caught
                                    // again.
                                    if (velX * (posX - GameEngine.player.posX) <= 0) {
                                        posX = (GameEngine.player.altBounds[0] + GameEngine.player.altBounds[2]) / 2;
                                        posY = (GameEngine.player.altBounds[1] + GameEngine.player.altBounds[3]) / 2;
                                        // Thrown from the centre of the player's altBounds at 3840
                                        // horizontally with a small upward push.
                                        velX = GameEngine.player.facingLeft ? -3840 : 3840;
                                        velY = -1280;
                                    }
                                } else {
                                    velX = 0;
                                    setState(18);
                                }
                            } else if (intersects(altBounds, GameEngine.player.bounds)) {
                                GameEngine.player.handleEvent(4, 0, 0, this);
                            }

                            // Gravity of 256 per frame; tiles of 20 and above stop the fall and
                            // snap it to the tile top.
                            velY += 256;
                            if (GameEngine.tileAt(posX / 24, posY / 24) >= 20) {
                                velX = 0;
                                velY = 0;
                                posY = posY / 24 * 24;
                                setState(19);
                            }
                        }
                        break;
                    case 18:
                        velY += 1280;
                        velX = 0;
                        if (atFrameEnd()) {
                            GameEngine.removeActor(this);
                        }
                        break;
                    case 19:
                        if (atFrameEnd()) {
                            GameEngine.removeActor(this);
                        }
                        break;
                    case 20:
                    case 21:
                        // A missing bounds array means the projectile is removed this frame; it
                        // must not fall through to the intersect test.
                        if (bounds == null) {
                            GameEngine.removeActor(this);
                        }

                        if (intersects(GameEngine.player.bounds, bounds)) {
                            GameEngine.player.handleEvent(4, 0, 0, this);
                            GameEngine.removeActor(this);
                        } else if (state == 20 && GameEngine.tileAt(bounds[2] / 24, bounds[3] / 24) == 20 && bounds[3] > GameEngine.player.bounds[1]) {
                            setState(23);
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                        } else if (state == 21 && !isOnScreen()) {
                            GameEngine.removeActor(this);
                        }
                        break;
                    case 22:
                        if (intersects(GameEngine.player.bounds, bounds)) {
                            GameEngine.player.handleEvent(4, 0, 0, this);
                        }

                        // On landing, split into two pieces moving in opposite directions
                        if (GameEngine.tileAt(bounds[2] / 24, bounds[3] / 24) == 20 && bounds[3] > GameEngine.player.bounds[1]) {
                            // configureChild refills Actor.spawned, so each piece must be set up
                            // and added before the next call.
                            createChild(8, 7, 4, 201);
                            Actor.spawned.facingLeft = false;
                            Actor.spawned.fixedX = posX << 8;
                            Actor.spawned.fixedY = posY << 8;
                            Actor.spawned.posX = posX;
                            Actor.spawned.posY = posY;
                            Actor.spawned.accelY = Actor.spawned.accelX = Actor.spawned.velY = Actor.spawned.velX = 0;
                            Actor.spawned.updateBounds();
                            GameEngine.addActor(Actor.spawned);
                            createChild(8, 7, 4, 201);
                            Actor.spawned.facingLeft = true;
                            Actor.spawned.fixedX = posX << 8;
                            Actor.spawned.fixedY = posY << 8;
                            Actor.spawned.posX = posX;
                            Actor.spawned.posY = posY;
                            Actor.spawned.accelY = Actor.spawned.accelX = Actor.spawned.velY = Actor.spawned.velX = 0;
                            Actor.spawned.updateBounds();
                            GameEngine.addActor(Actor.spawned);
                            GameEngine.removeActor(this);
                        }
                        break;
                    case 23:
                        if (atFrameEnd()) {
                            GameEngine.removeActor(this);
                        }
                }

            }
        }
    }
    
    private boolean triggerNearbyEvents() {
        boolean hit = false;

        // Scans every actor whose bounds overlap this actor's altBounds; the result reports
        // whether anything reacted.
        for (int index = 0; index < GameEngine.actorCount; ++index) {
            Actor other;
            if ((other = GameEngine.actors[index]) != null && other.bounds != null && altBounds != null && intersects(other.bounds, altBounds)) {
                Enemy linked;
                if (other.behavior == 4) {
                    hit = true;
                    // A type 4 actor steps 59→60→61→62 on successive hits; the last step removes
                    // its linked type-37 actor and resets that actor's switch.
                    if (other.state == 59) {
                        other.setState(60);
                    } else if (other.state == 60) {
                        other.setState(61);
                    } else if (other.state == 61) {
                        other.setState(62);
                        if (other.param2 != -1 && (linked = GameEngine.findActor(other.param2)) != null && linked.behavior == 37) {
                            if (linked.param2 == 10) {
                                GameEngine.clampLeft = 0;
                            }

                            if (linked.param2 == 11) {
                                GameEngine.clampRight = 0;
                            }

                            if (linked.param2 == 12) {
                                GameEngine.clampTop = 0;
                            }

                            if (linked.param2 == 13) {
                                GameEngine.clampBottom = 0;
                            }

                            GameEngine.removeActor(linked);
                        }
                    } else if (other.state == 56) {
                        other.setState(57);
                    } else if (other.state != 64 && other.state != 65 && other.state != 66 && other.state != 67) {
                        if (other.state == 101) {
                            other.setState(102);
                        } else {
                            // Other type 4 states do not react, so the hit flag set above is
                            // cleared.
                            hit = false;
                        }
                    } else {
                        other.setState(68);
                    }
                }

                if (other.behavior == 19 && other.state == 2) {
                    other.setState(3);
                    hit = true;
                }

                if (other.behavior == 3) {
                    if (other.state == 30) {
                        other.updateBounds();
                        other.markTiles(other.bounds, true);
                        other.setState(31);
                        hit = true;
                    }

                    if (other.state == 18) {
                        other.setState(19);
                        hit = true;
                    }
                }

                // Type 11 actors that are not in an excluded state are always disabled, and their
                // speed limit drops to zero.
                if (other.behavior == 11 && other.state != 0 && other.state != 43 && other.state != 54 && other.state != 55 && other.state != 30 && other.state != 57) {
                    if (other.param3 == 1) {
                        other.setState(30);
                        other.param2 = 20;
                    } else if (other.state != 32 && other.state != 33 && other.state != 34 && other.state != 36 && other.state != 25) {
                        other.setState(57);
                    } else {
                        other.setState(36);
                        other.linkTo(null);
                    }

                    hit = true;
                    other.speedLimit = 0;
                }

                if (other.behavior == 7 && other.state != 28 && other.state != 29 && other.state != 23) {
                    other.setState(28);
                    hit = true;
                }

                // A falling bomb (state 16) damages the enemies it touches
                if (state == 16 && (other.behavior == 17 && other.state != 61 && other.state != 65 || other.behavior == 21 && (other.param1 == 0 && other.state != 16 || other.param1 == 1 && other.state != 27) || other.behavior == 33 && other.state != 17 || other.behavior == 32 && other.state != 44 || other.behavior == 23 && other.state != 80)) {
                    other.speedLimit -= hitDamage[GameEngine.difficulty];
                    if (other.speedLimit > 0) {
                        if (other.behavior == 17) {
                            other.setState(59);
                        } else if (other.behavior == 21) {
                            if (other.param1 == 0) {
                                other.setState(3);
                            } else if (other.param3 - other.speedLimit > hitDamage[GameEngine.difficulty] * 4) {
                                other.facingLeft = !other.facingLeft;
                                other.setState(25);
                            } else if (other.state != 25) {
                                other.setState(26);
                            }
                        } else if (other.behavior == 33) {
                            other.setState(10);
                        } else if (other.behavior == 32) {
                            if (other.state >= 45 && other.state <= 51) {
                                other.setState(55);
                            } else {
                                other.setState(42);
                            }
                        } else if (other.behavior == 23) {
                            other.setState(74);
                        }
                    } else if (other.behavior == 17 && other.state != 61) {
                        other.setState(60);
                    } else if (other.behavior == 21) {
                        if (other.param1 == 0) {
                            other.setState(16);
                        } else {
                            other.setState(27);
                        }
                    } else if (other.behavior == 33) {
                        other.setState(17);
                    } else if (other.behavior == 32) {
                        if (other.state >= 45 && other.state <= 51) {
                            other.setState(55);
                        } else {
                            other.setState(42);
                        }
                    } else if (other.behavior == 23) {
                        other.setState(79);
                    }

                    GameEngine.playSfx(14);
                    hit = true;
                }
            }
        }

        return hit;
    }
    
    private boolean canInteract() {
        // Interaction needs a carrier that is in one of the listed per-type ready states; with no
        // carrier it is always false.
        if (carrier == null) {
            return false;
        } else {
            switch (carrier.behavior) {
                case 3:
                    if (carrier.state == 1 || carrier.state == 18) {
                        return true;
                    }
                    break;
                case 4:
                    if (carrier.state == 58 || carrier.state == 68) {
                        return true;
                    }
                    break;
                case 7:
                    if (carrier.state == 23) {
                        return true;
                    }
                    break;
                case 11:
                    if (carrier.state == 0 || carrier.state == 43) {
                        return true;
                    }
                    break;
                case 12:
                    if (carrier.state == 5) {
                        return true;
                    }
                    break;
                case 17:
                    if (carrier.state == 61) {
                        return true;
                    }
                    break;
                case 21:
                    if (carrier.state == 28) {
                        return true;
                    }
                    break;
                case 23:
                    if (carrier.state == 80) {
                        return true;
                    }
                    break;
                case 32:
                    if (carrier.state == 44) {
                        return true;
                    }
            }

            return false;
        }
    }
    
    private void updateBehavior() {
        // param5 holds a deferred carrier id; it is used once and then cleared to -1.
        if (param5 != -1 && carrier == null) {
            linkTo(GameEngine.findActor(param5));
            param5 = -1;
        }

        switch (state) {
            case 0:
                if (carrier == null) {
                    return;
                }

                // While in state 0 the actor follows its carrier and is released only when
                // canInteract allows it.
                posX = carrier.posX;
                posY = carrier.posY;
                if (!canInteract()) {
                    return;
                }

                // Clearing bit 128 (the -129 mask) lets the actor move again; bit 16 is set when
                // it is released.
                flags &= -129;
                flags |= 16;
                if (atFrameEnd()) {
                    velX = posX < GameEngine.player.posX ? 1280 : -1280;
                    setState(1);
                }
                break;
            case 1:
                // Horizontal acceleration stops above 5120, but only for positive velocity.
                if (velX > 5120) {
                    accelX = 0;
                } else {
                    accelX = posX < GameEngine.player.posX ? 1280 : -1280;
                }

                // Vertical homing keeps the actor within the player's bounds, with margins of 3
                // and 5 pixels.
                if (posY < GameEngine.player.bounds[1] + 3) {
                    velY = 7680;
                } else if (posY > GameEngine.player.bounds[3] - 5) {
                    velY = -7680;
                } else {
                    velY = 0;
                }

                if (intersects(GameEngine.player.bounds, bounds)) {
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                    posX = GameEngine.player.posX;
                    if (state == 1) {
                        Actor.scores[1] += healthPickup[GameEngine.difficulty];
                        // The score is clamped to GameEngine.healthCap.
                        if (Actor.scores[1] > GameEngine.healthCap) {
                            Actor.scores[1] = GameEngine.healthCap;
                        }
                    }

                    GameEngine.playSfx(10);
                    setState(2);
                }
                break;
            case 2:
                posX = GameEngine.player.posX;
                if (atFrameEnd()) {
                    GameEngine.removeActor(this);
                }
        }

    }
    
    private void spawnEffect(int effectId) {
        createChild(39, 21, 0, 300);
        // The effect is placed at a fixed offset from the view, so it appears in the same screen
        // position wherever the camera is.
        Actor.spawned.posX = GameEngine.cameraX + 320;
        Actor.spawned.posY = GameEngine.cameraY + 90;
        Actor.spawned.facingLeft = false;
        Actor.spawned.accelY = Actor.spawned.accelX = Actor.spawned.velY = Actor.spawned.velX = 0;
        Actor.spawned.updateBounds();
        GameEngine.addActor(Actor.spawned);
        Actor.spawned.flags |= 128;
        Actor.spawned.flags |= 64;
    }





    /**
     * Update overlay position and handle the end of its frame.
     */
    private void updateOverlay() {
        Actor hero;

        // The overlay is drawn only while wallCounter is exactly 2; any other value sets bit 0x80
        // and skips the update.
        if (wallCounter != 2) {
            flags |= 0x80;
            return;
        }

        flags &= ~0x80;
        flags &= ~0x40;

        // Position at camera + offset
        posX = GameEngine.cameraX + 320;
        posY = GameEngine.cameraY + 90;

        switch (state) {
        case 0:
            if (atFrameEnd()) {
                GameEngine.removeActor(this);

                if (GameEngine.direction == 2) {
                    addAbilities(0x10);
                    if (GameEngine.tryEvent(0, 0, 82, -1)) {
                        GameEngine.cueSound(21);
                    }
                } else if (GameEngine.direction == 8) {
                    addAbilities(0x20);
                    if (GameEngine.tryEvent(0, 0, 83, -1)) {
                        GameEngine.cueSound(21);
                    }
                }

                // Stop the tracked actor's motion
                hero = GameEngine.player;
                GameEngine.player.accelY = 0;
                hero.accelX = 0;
                hero.velY = 0;
                hero.velX = 0;
            }
            break;
        }
    }

    /**
     * Add special item.
     */
    public static final void addItems(int mask) {
        Actor.itemMask |= mask;
    }

    /**
     * Constructor with type-specific initialization.
     */
    public Enemy(short[] data) {
        super(data);

        switch (behavior) {
        case 7:
            // A type 7 actor always takes the anchor; type 34 takes it only when no anchor is set
            // yet.
            GameEngine.companion = this;
            break;
        case 16:
            if (data[5] == 1) {
                GameEngine.cursor = this;
            }
            break;
        case 34:
            if (GameEngine.companion == null) {
                GameEngine.companion = this;
            }
            break;
        default:
        }
    }

    /**
     * Handle game event.
     */
    final void handleCommand(int command, int argument) {
        switch (command) {
        case 2:
            GameEngine.removeActor(this);
            break;
        default:
        }
    }

    /**
     * Snap to the tile grid and pick the landing state.
     */
    protected final void landOnTile(boolean respawn) {
        boolean onGround;

        // Snaps the bottom edge (bounds[3] + 1) down to a multiple of 24, then steps back one
        // pixel so the actor rests on the tile row, e.g. bottom 50 gives 48, then posY 47.
        posY = (bounds[3] + 1) / 24 * 24;
        posY--;

        if (respawn) {
            // A respawn only drops one more row when the tile ahead is type 0x3 and the tile under
            // the feet is not.
            if (Actor.tileFeet != 0x3 && Actor.tileBelowFeet == 0x3) {
                posY = posY + 24;
            }
        } else if (Actor.tileFeet < 0xc && Actor.tileBelowFeet >= 0xc) {
            posY = posY + 24;
        }

        velY = 1;
        onGround = false;

        if (respawn) {
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            timer = 18;
            setState(148);
        } else if (state == 18 || prevState == 18) {
            setState(38);
            velX = 0;
        } else {
            // Rows fallen since fallStartY, e.g. a fall from 47 to 191 is 144 / 24 = 6 rows, which
            // picks state 38 instead of 7.
            if ((posY - Actor.fallStartY) / 24 >= 6) {
                setState(38);
                velX = 0;
            } else {
                setState(7);
                velX = 0;
            }
            onGround = true;
        }

        // Event 21 needs a fall of at least 8 rows, so a fall of 6 or 7 rows gives state 38 but no
        // event.
        if (state != 18 && prevState != 18 && !respawn && onGround && (posY - Actor.fallStartY) / 24 >= 8 && !Actor.invulnerable) {
            handleEvent(21, 0, 0, this);
        }
    }
}
