public final class Enemy extends Actor
{
    // =====================================================================
    // 公开静态字段
    // =====================================================================
    public static int bonusCount = 0;
    public static int frameCounter;
    public static boolean paused4 = false;
    private static boolean enabled = true;

    private int lastAction;
    public static boolean paused2 = false;
    public static boolean paused3 = false;
    public static boolean debugMode = false;

    // 配置表 — 分别按难度等级 (0-2) 对应
    public static final int[] rewardScores = { 300, 400, 500 };
    public static final int[] retreatThresholds = { 150, 200, 250 };
    public static final int[] attackRanges = { 100, 140, 200 };
    public static final int[] attackCostByLevel = { 50, 40, 30 };
    public static final int[] attackCooldowns = { 80, 60, 40 };
    public static final int[] attackDelays = { 20, 30, 30 };
    public static final int[] costTable = { 10, 20, 30 };
    private boolean chasing = false;
    private int burstCount = 10;
    public static int frame2 = 0;

    // ── 常量 ──
    static final int[] kickScores = { 40, 30, 20 };
    public static Enemy current = null;
    private boolean hurt = false;
    public static int phase = 0;
    public static boolean cheatEnabled = false;

    static int animationDelay = 28;
    static int height = 40;
    static int moveStep = 32;
    static int blinkFrame = 1;
    public static boolean testing = false;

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
        int px = GameEngine.player.posX - posX;
        int ey = GameEngine.player.posY - posY;
        // Overlap wins over every filter below, so a touching player gets code 6 even while in
        // state 4, 146 or 5, or behind a wall.
        if (Actor.intersects(GameEngine.player.bounds, bounds))
        {
            return 6;
        }
        // The player is 30 to 60 px above, and at most 20 px to the side this enemy faces (0..20
        // to the right when facingLeft is false).
        if (ey <= -30 && ey >= -60)
        {
            int minX = facingLeft ? -20 : 0;
            int maxX = facingLeft ? 0 : 20;
            if (px >= minX && px <= maxX)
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
        if (variant != 0 && hasWallBetween(GameEngine.player))
        {
            return 0;
        }
        // 纵向距离须在 -50 到 144 之间
        if (ey < -50 || ey > 144)
        {
            return 0;
        }
        // 没有面向玩家则不攻击
        if (facingLeft != (px <= 0))
        {
            return 0;
        }
        // From here px and ey are absolute distances. The signed range check above must run before
        // this line.
        px = px < 0 ? -px : px;
        ey = ey < 0 ? -ey : ey;
        // Within 15 px vertically, 70 px or less gives code 5. Farther than that, code 4 is used
        // only in mode 3. Otherwise the horizontal bands below apply, for example px 100 gives 2
        // and px 150 gives 1.
        if (ey <= 15)
        {
            if (px <= 70)
            {
                return 5;
            }
            if (mode == 3)
            {
                return 4;
            }
        }
        if (px <= 120)
        {
            return 2;
        }
        if (px <= 180)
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
        if (!isUseAllowed())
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
                GameEngine.playSound(13);
                GameEngine.inputLeft = 0;
            }
            mode = 1;
            if (type == 11)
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
            if (!Actor.canDamage())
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
        if (!Actor.canDamage())
        {
            return false;
        }
        if (GameEngine.player.altBounds[0] == GameEngine.player.altBounds[2])
        {
            return false;
        }
        if (Actor.intersects(bounds, GameEngine.player.altBounds))
        {
            // Player states 0x4f, 0xa4 and 0xa7 (79, 164, 167) cost the attackCooldowns entry:
            // 80/60/40 by difficulty instead of 50/40/30.
            if (GameEngine.player.state == 0x4f
                    || GameEngine.player.state == 0xa4
                    || GameEngine.player.state == 0xa7)
            {
                speedLimit -= attackCooldowns[GameEngine.difficulty];
            }
            else
            {
                // Type 11 in states 38 and up takes no damage from the other player states.
                if (type == 11 && state >= 38)
                {
                    speedLimit -= 0;
                }
                else
                {
                    speedLimit -= attackCostByLevel[GameEngine.difficulty];
                }
            }
            if (speedLimit > 0)
            {
                if (type == 11 && state != 48)
                {
                    attached = null;
                }
                if (type == 11)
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
                    else if (speedLimit <= rewardScores[GameEngine.difficulty] >> 1)
                    {
                        weakened = true;
                        if (GameEngine.randomInt(0, 100) < attackDelays[GameEngine.difficulty])
                        {
                            speedLimit += attackCostByLevel[GameEngine.difficulty];
                            setState(17);
                        }
                        else
                        {
                            setState(6);
                            GameEngine.showEffect(14);
                        }
                    }
                    else if (GameEngine.randomInt(0, 100) < costTable[GameEngine.difficulty])
                    {
                        speedLimit += attackCostByLevel[GameEngine.difficulty];
                        setState(17);
                    }
                    else
                    {
                        setState(6);
                        GameEngine.showEffect(14);
                    }
                }
                else if (type == 17)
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
                    GameEngine.showEffect(14);
                }
                else if (type == 32)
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
                    GameEngine.showEffect(14);
                }
                else if (type == 23)
                {
                    if (GameEngine.player.state == 0x4f
                            || GameEngine.player.state == 0xa4
                            || GameEngine.player.state == 0xa7)
                    {
                        GameEngine.player.posX = posX + (facingLeft ? -45 : 45);
                        GameEngine.player.posY = posY;
                    }
                    GameEngine.showEffect(14);
                    setState(74);
                }
                else if (type == 21)
                {
                    if (param1 == 0)
                    {
                        // param3 is compared to the current speedLimit. Losing more than 4 times
                        // the per-hit cost (200/160/120 by difficulty), or dropping below 0x37
                        // (55), ends the fight. For example, at difficulty 0 with param3 500,
                        // falling to 299 qualifies.
                        if (((param3 - speedLimit) > (attackCostByLevel[GameEngine.difficulty] * 4))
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
                            GameEngine.showEffect(14);
                            setState(3);
                        }
                    }
                    else if ((param3 - speedLimit) > (attackCostByLevel[GameEngine.difficulty] * 4))
                    {
                        facingLeft = !facingLeft;
                        setState(25);
                    }
                    else
                    {
                        GameEngine.showEffect(14);
                        setState(26);
                    }
                }
            }
            else
            {
                if (type == 11)
                {
                    attached = null;
                    setState(21);
                    GameEngine.showEffect(14);
                    // On defeat the player gets event 6 with code 77 and an x 20 px past this
                    // enemy, on the side set by the player's own facing.
                    GameEngine.player.handleEvent(6, 77, GameEngine.player.facingLeft ? (posX + 20) : (posX - 20), this);
                }
                else if (type == 17)
                {
                    setState(60);
                    GameEngine.showEffect(14);
                    GameEngine.player.handleEvent(6, 77, GameEngine.player.facingLeft ? (posX + 20) : (posX - 20), this);
                }
                else if (type == 23)
                {
                    setState(79);
                    GameEngine.showEffect(14);
                }
                else if (type == 32)
                {
                    setState(43);
                    GameEngine.showEffect(14);
                    GameEngine.player.handleEvent(6, 77, GameEngine.player.facingLeft ? (posX + 20) : (posX - 20), this);
                }
                else if (type == 21)
                {
                    if (param1 == 0)
                    {
                        setState(16);
                        GameEngine.showEffect(14);
                        GameEngine.player.handleEvent(6, 77, GameEngine.player.facingLeft ? (posX + 20) : (posX - 20), this);
                        spawnEffect(1);
                    }
                    else
                    {
                        GameEngine.showEffect(14);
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
    private boolean tryEvade()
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
        if (GameEngine.isPressed(65568)
                && distX < 50
                && distY < 20
                && (GameEngine.player.state < 119 || GameEngine.player.state > 121))
        {
            if (isFacingOpposite(GameEngine.player, this) && state < 38)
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
            && GameEngine.canUseSpecial()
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
            variant == 6
            && GameEngine.player.state == 110
            && GameEngine.isPressed(65568)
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
            if (type == 7)
            {
                if (state >= 25)
                {
                    setState(27);
                    GameEngine.showEffect(14);
                }
                else
                {
                    setState(22);
                    GameEngine.showEffect(14);
                }
            }
            else if (type == 11)
            {
                setState(action);
                GameEngine.showEffect(14);
            }
            else if (type == 17)
            {
                setState(59);
                GameEngine.showEffect(14);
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
        int threatX = 0;
        int attackX1 = 0;
        int attackY1 = 0;
        int attackY2 = 0;
        switch (type)
        {
            case 1:
            {
                attackX1 = 140;
                attackY1 = -32;
                attackY2 = 32;
                break;
            }
            case 17:
            {
                attackX1 = 0xb4;
                attackY1 = -0x90;
                attackY2 = 0x48;
                break;
            }
            case 32:
            {
                attackX1 = 0xb4;
                attackY1 = -50;
                attackY2 = 0x90;
                break;
            }
            case 11:
            {
                // 纵向相差超过一格则不在范围内
                threatX = Math.abs(posY - target.posY) / 24;
                if (threatX > 1)
                {
                    return false;
                }
                attackX1 = 180;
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
        return overlapsRect(target, 0, attackY1, attackX1, attackY2);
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
        // Drawing is skipped when flag 16 is set, unless use is allowed.
        if ((flags & 16) == 0 || isUseAllowed())
        {
            if (type == 13)
            {
                paintSegments(Actor.graphics);
            }
            else
            {
                // For hero type 3, these types show sprite 1 while paused and 0 otherwise. Type 24
                // shows 0 only when it is the player's linked entity.
                if (GameEngine.heroTypes[GameEngine.heroIndex] == 3)
                {
                    if (type == 25)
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
                if (GameEngine.heroTypes[GameEngine.heroIndex] == 3)
                {
                    if (type == 26)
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

                if (GameEngine.heroTypes[GameEngine.heroIndex] == 3)
                {
                    if (type == 34)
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
                if (GameEngine.heroTypes[GameEngine.heroIndex] == 3)
                {
                    if (type == 24)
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

                if (type == 1)
                {
                    sprite.spriteIndex = param1;
                }
                if (type == 11)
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
                if (type == 23)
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
                if (type == 21)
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
                if (type == 33)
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

                if (type == 7)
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

                if (type == 19)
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
                if (type == 4)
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
                if (type == 39)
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
                    if (type == 39 && state == 0)
                    {
                        // Marks a full-width band 80 px high at y 80 for redraw while type 39 is
                        // in state 0.
                        GameEngine.markRegion(0, 80, 640, 80);
                    }
                    if (type == 0 && state == 118)
                    {
                        render(Actor.graphics);
                    }
                    else
                    {
                        paint(GameEngine.camX, GameEngine.camY);
                    }
                }
            }

            if (type == 0 && state == 108 && GameEngine.mapLayer != 16)
            {
                drawDottedLine(Actor.graphics, GameEngine.sprites[15],
                        2, Actor.targetX, Actor.targetY, Actor.probeX, Actor.probeY);
                // probeX and probeY are 8.8 fixed point, so >> 8 gives pixels. frameIndex % 4 >> 1
                // alternates 0 and 1 every two frames.
                GameEngine.sprites[15].draw(Actor.graphics, 2, GameEngine.frameIndex % 4 >> 1,
                        (Actor.probeX >> 8) - GameEngine.camX,
                        (Actor.probeY >> 8) - GameEngine.camY, 0, 0, 0);
            }
            else if (type == 0 && (Actor.hookX != 0 || Actor.hookY != 0)
                    && (state == 114 || state == 115 || state == 116 || state == 117 || state == 118))
            {
                updateBounds();
                // Box edge sums are shifted by 7 to give the midpoint in 8.8 fixed point. For
                // example, edges 100 and 140 give 240 << 7 = 30720, which is 120 << 8.
                drawDottedLine(Actor.graphics, GameEngine.sprites[15], 15,
                        altBounds[0] + altBounds[2] << 7,
                        altBounds[1] + altBounds[3] << 7, Actor.hookX, Actor.hookY);
            }
            else if (type == 21 && (state == 19 || state == 20 || state == 22))
            {
                updateBounds();
                GameEngine.player.updateBounds();
                drawDottedLine(Actor.graphics, GameEngine.sprites[15],
                        15, altBounds[0] + altBounds[2] << 7,
                        altBounds[1] + altBounds[3] << 7, GameEngine.player.altBounds[0] + GameEngine.player.altBounds[2] << 7,
                        GameEngine.player.altBounds[1] + GameEngine.player.altBounds[3] << 7);
            }
            else if (type == 0 && carrier != null && (state == 122 || state == 152))
            {
                updateBounds();
                drawDottedLine(Actor.graphics,
                        GameEngine.sprites[15],
                        15, altBounds[0] + altBounds[2] << 7,
                        altBounds[1] + altBounds[3] << 7,
                        carrier.bounds[0] + carrier.bounds[2] << 7,
                        carrier.bounds[1] + carrier.bounds[3] << 7);
            }
            else if (type == 16 && state == 7)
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
                int frame = (displayAngle + 90 + 11) / 22 + 11;
                drawDottedLine(Actor.graphics,
                        GameEngine.sprites[12], frame, Actor.targetX, Actor.targetY,
                        posX << 8, posY << 8);
            }
            else if (type == 21 && (state == 5 || state == 6 || state == 7 || state == 9))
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
        if (type == 0 && state == 108)
        {
            // While aiming, the frame comes from the angle in 20-degree steps: 30 gives 0, 40 and
            // 50 give 1. The animation does not advance.
            frame = (Actor.aimAngle - 30 + 10) / 20;
            return true;
        }
        // stunned 时每 stunTimer 帧才推进一次动画
        if (Actor.stunned && GameEngine.frameIndex % Actor.stunTimer != 0)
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

        switch (type)
        {
            case 7:
            {
                updateAirborne();
                break;
            }
            case 11:
            case 17:
            case 23:
            case 32:
            {
                updateByType();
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
                updateBehavior2();
                break;
            }
            case 16:
            {
                updateState3();
                break;
            }
            case 4:
            {
                updateRecoil();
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
                updateFollow();
                break;
            }
            case 39:
            {
                updateOverlay();
                break;
            }
            case 19:
            {
                updateHover();
                break;
            }
            case 3:
            {
                updateAi();
                break;
            }
            case 12: {
                updateByState();
                break;
            }
            case 30: {
                updateAttackState();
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
                updateMover();
                break;
            }
            case 13:
            {
                updateSwing2();
                break;
            }
            case 34:
            {
                updateRoutineState();
                break;
            }
            case 36:
            {
                updateBehavior();
                break;
            }
            case 26:
            {
                update();
                break;
            }
            case 5:
            {
                checkPlayerOverlap();
                break;
            }
            case 10:
            {
                updateSpin();
                break;
            }
            case 31: {
                updateState4();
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
                checkCollisions();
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
                    runStateMachine();
                }
                else
                {
                    runPatrolStateMachine();
                }
                break;
            }
            default:
                break;
        }
        // Bounds are refreshed only on screen, so off-screen collision uses the last box.
        if (isOnScreen)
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
        if (Actor.cooldown > 0)
        {
            Actor.cooldown--;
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
                if (atFrameEnd() && Actor.grabber.type == 28 && Actor.grabber.state == 1)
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
                if (GameEngine.isPressed(65568))
                {
                    // While frameCounter is not negative and paused4 is clear, holding the key
                    // counts up, and elapsedTicks is clock minus the count. Once it reaches -15 or
                    // less, paused4 is set and the next press takes the attack branch instead.
                    if ((frameCounter >= 0) && (!paused4))
                    {
                        frameCounter++;
                        GameEngine.elapsedTicks = GameEngine.clock - frameCounter;
                        if (GameEngine.elapsedTicks <= -15)
                        {
                            paused4 = true;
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
                else if (GameEngine.isHeld(4112))  // 向左移动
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
                else if (GameEngine.isHeld(8256))  // 向右移动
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
                else if ((GameEngine.isHeld(16388)) && (GameEngine.playerY > GameEngine.topLimit))
                {
                    // Vertical speed is measured around floorOffset, so the cap is floorOffset
                    // plus or minus 2048.
                    if (velY > -2048 + GameEngine.floorOffset)
                    {
                        velY -= 768;
                    }
                    if (velY < -2048 + GameEngine.floorOffset)
                    {
                        velY = -2048 + GameEngine.floorOffset;
                    }
                    needDecayY = 0;
                    facingLeft = false;
                    setState(7);
                    nextEntity.setState(0);
                }
                else if ((GameEngine.isHeld(33024)) && (GameEngine.playerY < GameEngine.bottomLimit))
                {
                    if (velY < 2048 + GameEngine.floorOffset)
                    {
                        velY += 768;
                    }
                    if (velY > 2048 + GameEngine.floorOffset)
                    {
                        velY = 2048 + GameEngine.floorOffset;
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
                    GameEngine.playSound(12);
                }
                break;
            case 6:
            case 12:
                if (atFrameEnd())
                {
                    if (state == 6)
                    {
                        // -1 turns off the counting branch above until something sets frameCounter
                        // to 0 or more again.
                        frameCounter = -1;
                        paused4 = false;
                    }
                    setState(0);
                    nextEntity.setState(0);
                    GameEngine.elapsedTicks = GameEngine.clock;
                }
                break;
            case 9:
                if (GameEngine.isHeld(4112))  // 向左移动
                {
                    posX--;
                    nextEntity.setState(2);
                    nextEntity.facingLeft = false;
                }
                else if (GameEngine.isHeld(8256))  // 向右移动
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
        // For example, 2048 becomes 1280, then 512, then 0. Vertical rest is floorOffset, not 0.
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
            if (velY > 768 + GameEngine.floorOffset)
            {
                velY -= 768;
            }
            else if (velY < -768 + GameEngine.floorOffset)
            {
                velY += 768;
            }
            else
            {
                velY = GameEngine.floorOffset;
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
            if (nextEntity.posY > GameEngine.camY + 360 + 180)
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
        int x;
        Enemy entity;
        int minDist;
        entity = null;
        // Only candidates within squared distance 200000 (about 447 px) are picked. Ties keep the
        // earlier entity.
        minDist = 200000;
        for (x = 0; x < GameEngine.entityCount; x++)
        {
            Enemy candidate;
            // A candidate needs a negative subtype and one of the listed types. Type 28 counts
            // only in state 2.
            if (((candidate = GameEngine.entities[x]) != null)
                    && (candidate.subtype < 0) && ((candidate.type == 26)
                    || (candidate.type == 30)
                    || (candidate.type == 31)
                    || ((candidate.type == 28) && (candidate.state == 2))
                    || (candidate.type == 34)))
            {
                int minDist2;
                // 距离平方
                if ((minDist2 = ((candidate.posX - posX) * (candidate.posX - posX)) + ((candidate.posY - posY) * (candidate.posY - posY))) < minDist)
                {
                    entity = candidate;
                    minDist = minDist2;
                }

            }
        }
        return entity;
    }
}
