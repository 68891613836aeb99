/*
 * Runs a bubble-shooter round on a 12-column, 9-row hex grid, with a background thread calling
 * repaint so that paint advances a numeric state machine and then draws the frame. Cell holds each
 * slot's colour, flood-fill scratch fields and a Bubble that animates pieces falling out of the
 * grid or rising into it. Shooter handles aiming, flight with wall bounces, landing and scoring,
 * and PopAnimator plays the flash and explosion effects. Neighbour searches share the neighborRows
 * and neighborCols arrays filled by computeNeighbors, and flood fills share each cell's marked and
 * link fields, so those calls must not interleave. In gameMode 2 the round also trades integer
 * codes with a peer through midlet.sendCode and handleCommand: incoming bubbles, results with
 * elapsed time, idle pings and pause notices.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas gives the full-screen surface and Runnable lets run drive the repaint loop. startGame
 * can be called again on the same instance; it resets the grid and state and starts a fresh
 * thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * One grid slot, stored row-major in cells at index row * 12 + col. A color of -1 means empty.
     * effect is a transient drawing mark: 9 from explodeBlocks, 11 from burstGroup, -1 for none.
     */
    private class Cell {
        int color;
        boolean marked;
        int effect;
        boolean falling;
        boolean rising;
        /**
         * Next index in the queue that popConnected and dropFloatingBlocks thread through the
         * cells; -1 ends the queue.
         */
        int link;
        /**
         * Each cell owns one Bubble, reused both for a piece falling out of this slot and for a
         * piece rising into it.
         */
        Bubble anim;
        /**
         * Milliseconds between blink flips, set by randomizeDuration; it stays 0 until that first
         * runs.
         */
        int duration;
        long lastToggle;
        boolean toggle;

        private final GameCanvas game;

        /**
         * Moves one piece vertically in pixel space. startAt and slideDown drive a piece falling
         * off the grid; startDrop and slideUp drive an incoming piece rising to its target cell. x
         * and y hold the current position; drawX and drawY hold the last position drawn, which
         * drawCellAt clears.
         */
        private class Bubble {

            private final GameCanvas game;
            int color;
            /**
             * Pixels covered in six steps; both start methods set it to 50.
             */
            int travel;
            int x;
            int y;
            int startX;
            int startY;
            int drawX;
            int drawY;
            /**
             * Step count since the start. The offset is travel * step / 6, so with travel 50 the
             * piece is 8 pixels out after step 1, 16 after step 2 and 25 after step 3.
             */
            int step;
            long lastTick;
            /**
             * Target cell of a rising piece, compared by landed against the row under the piece.
             */
            int col;
            int row;
            /**
             * True from startDrop until landed succeeds; paintCells watches it to retire a rising
             * piece.
             */
            boolean moving;

            Bubble() {
                super();
                game = GameCanvas.this;
                this.lastTick = 0;
                this.col = 0;
                this.row = 0;
                this.moving = false;
                this.step = 0;
            }

            /**
             * Picks one 9x9 tile of facesImage. The colour selects the column, shifting the image
             * left 9 pixels per colour, and flipped selects the second row. The clip is reset to
             * the full screen afterwards so later drawing is not cut.
             */
            public final void drawFace(final Graphics graphics,
                    final boolean flipped) {
                int syOffset = 0;
                final int cellWidth = 9;
                final int cellHeight = 9;
                if (flipped) {
                    syOffset = -cellWidth;
                }
                final int sxOffset = -this.color * cellWidth;
                graphics.clipRect(this.x, this.y, cellWidth, cellHeight);
                graphics.drawImage(this.game.facesImage, this.x + sxOffset,
                        this.y + syOffset, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, this.game.screenWidth,
                        this.game.screenHeight);
            }

            /**
             * Starts a fall from the cell's own pixel position. The colour is copied here because
             * dropFloatingBlocks empties the slot right after this call.
             */
            public final void startAt(final int nCol, final int nRow,
                    final int colorValue) {
                this.color = colorValue;
                this.x = this.startX = this.game.cellX(nCol, nRow);
                this.y = this.startY = this.game.rowY(nRow);
                this.step = 0;
                this.travel = 50;
            }

            /**
             * Starts a rise from the row-8 pixel position of column nCol. Nothing is written to
             * the grid until landed sees the piece in row nRow.
             */
            public final void startDrop(final int nCol, final int nRow,
                    final int color) {
                this.color = color;
                this.moving = true;
                this.col = nCol;
                this.row = nRow;
                this.step = 0;
                this.x = this.startX = this.game.cellX(nCol, 8);
                this.y = this.startY = this.game.rowY(8);
                this.travel = 50;
            }

            /**
             * Records the current position as drawn, then steps down from startY unless
             * outOfBounds already holds. x stays pinned to startX.
             */
            public final void slideDown() {
                this.drawX = this.x;
                this.drawY = this.y;
                if (!this.outOfBounds()) {
                    this.step += 1;
                    this.x = this.startX;
                    this.y = this.startY + this.travel * this.step / 6;
                }
            }

            /**
             * The landing check runs before the step, so the piece stops on the frame after it
             * reaches its row; it then clears moving.
             */
            public final void slideUp() {
                this.drawX = this.x;
                this.drawY = this.y;
                if (!this.landed()) {
                    this.step += 1;
                    this.x = this.startX;
                    this.y = this.startY - this.travel * this.step / 6;
                } else {
                    this.moving = false;
                }
            }

            /**
             * Compares the row under the piece centre with the target row and, on a match, writes
             * the colour and a fresh blink interval into the target cell. Example with gridTop 20
             * and target row 3: the centre must lie between y 47 and 55, the span that rowFromY
             * maps to 3.
             */
            public final boolean landed() {
                final int r = this.rowOfBubble();
                this.drawX = this.x;
                this.drawY = this.y;
                if (r == this.row) {
                    this.game.cells[this.game
                            .cellIndex(this.col, this.row)].color = this.color;
                    this.game.cells[this.game.cellIndex(this.col,
                            this.row)].randomizeDuration();
                    return true;
                }
                return false;
            }

            /**
             * True when the piece touches a side wall (x 7 or less, or right edge past 119) or its
             * bottom passes gridBottom. Each exit records the position as drawn so the final spot
             * can be cleared.
             */
            public final boolean outOfBounds() {
                if (this.x + 9 > 119) {
                    this.drawX = this.x;
                    this.drawY = this.y;
                    return true;
                }
                if (this.x <= 7) {
                    this.drawX = this.x;
                    this.drawY = this.y;
                    return true;
                }
                if (this.y + 9 > this.game.gridBottom) {
                    this.drawX = this.x;
                    this.drawY = this.y;
                    return true;
                }
                return false;
            }

            final int centerOf(final int pos) {
                return pos + 4;
            }

            /**
             * Clamped to 0..8, so positions above or below the grid still map to a valid row.
             */
            final int rowOfBubble() {
                int r = this.game.rowFromY(this.centerOf(this.y));
                if (r < 0) {
                    r = 0;
                } else if (r > 8) {
                    r = 8;
                }
                return r;
            }

            /**
             * Clears a 9-wide, 12-high area at the last drawn position, three rows taller than the
             * 9x9 tile.
             */
            public final void drawCellAt(final Graphics graphics) {
                final int cellWidth = 9;
                final int cellHeight = 12;
                this.game.drawCell(graphics, this.drawX, this.drawY, cellWidth,
                        cellHeight);
            }

            /**
             * Steps at most once per 10 ms of wall time and only redraws in place on other frames.
             * The old spot is not cleared here; paintCells clears every falling piece before it
             * draws the grid.
             */
            public final void animateDown(final Graphics graphics) {
                if (!this.game.stopped) {
                    if (System.currentTimeMillis() - this.lastTick > 10) {
                        this.slideDown();
                        this.drawFace(graphics, true);
                        this.lastTick = System.currentTimeMillis();
                    } else {
                        this.drawFace(graphics, true);
                    }
                }
            }

            /**
             * Same 10 ms pacing as animateDown, but clears its own previous spot with drawCellAt,
             * because paintCells does not clear rising pieces beforehand.
             */
            public final void animateUp(final Graphics graphics) {
                if (!this.game.stopped) {
                    if (System.currentTimeMillis() - this.lastTick > 10) {
                        this.slideUp();
                        this.drawCellAt(graphics);
                        this.drawFace(graphics, true);
                        this.lastTick = System.currentTimeMillis();
                    } else {
                        this.drawFace(graphics, true);
                    }
                }
            }
        }

        Cell() {
            super();
            this.game = GameCanvas.this;
            this.color = -1;
            this.marked = false;
            this.effect = -1;
            this.falling = false;
            this.rising = false;
            this.link = -1;
            this.toggle = false;
            this.anim = new Bubble();
        }

        /**
         * Returns the slot to empty, but leaves the Bubble, duration and blink fields as they are.
         */
        final void reset() {
            this.color = -1;
            this.marked = false;
            this.effect = -1;
            this.falling = false;
            this.rising = false;
            this.link = -1;
        }

        /**
         * Math.abs of a random int modulo 10000 yields 0..9999, so the interval runs from 1000 to
         * 10999 ms.
         */
        final void randomizeDuration() {
            this.duration = 1000
                    + Math.abs(GameCanvas.random.nextInt()) % 10000;
        }

        /**
         * Flips toggle once duration has passed since the last flip and reports whether it
         * flipped; nothing changes while stopped. toggle picks the other sprite row in drawBubble.
         */
        final boolean tickToggle() {
            if (!this.game.stopped && System.currentTimeMillis() - this.lastToggle > this.duration) {
                if (this.toggle) {
                    this.toggle = false;
                } else {
                    this.toggle = true;
                }
                this.lastToggle = System.currentTimeMillis();
                return true;
            }
            return false;

        }
    }

    /**
     * Plays one short effect at a grid cell: phase 7 is the flash started for a face-7 shot, phase
     * 8 the explosion started for face 8. animationIdle is false from start until the third frame,
     * and paint's state 3 waits for it before allowing the next shot.
     */
    private class PopAnimator {
        private final GameCanvas game;
        private int frame;
        boolean flip;
        private int pixelX;
        private int pixelY;
        private long lastTick;
        /**
         * 0 on even rows and 1 on odd rows. drawPop uses it to trim the explosion at the side
         * walls, because odd rows sit 4 pixels further right.
         */
        private int rowParity;
        private int phase;

        PopAnimator() {
            super();
            this.game = GameCanvas.this;
            this.frame = 0;
            this.flip = false;
            this.lastTick = 0;
            this.rowParity = 0;
            this.phase = 0;
        }

        /**
         * frame is already 0 after a finished run, so only the phase, the position and the idle
         * flag need setting.
         */
        public final void start(final int nCol, final int nRow, final int phase) {
            this.game.animationIdle = false;
            this.phase = phase;
            this.pixelX = this.game.cellX(nCol, nRow);
            this.pixelY = this.game.rowY(nRow);
            this.rowParity = nRow % 2;
        }

        public final void drawFrame(final Graphics graphics,
                final boolean flipped) {
            this.game.drawBubbleAt(graphics, this.pixelX, this.pixelY, 7,
                    flipped);
        }

        /**
         * Every 100 ms it flips between the two sprite rows of face 7. After three flips it marks
         * the animation idle and clears the cell area. Between ticks it redraws the current frame.
         */
        public final void animateFlash(final Graphics graphics) {
            if (!this.game.stopped && this.phase == 7 && !this.game.animationIdle) {
                if (System.currentTimeMillis() - this.lastTick > 100) {
                    if (this.flip) {
                        this.flip = false;
                    } else {
                        this.flip = true;
                    }
                    this.drawFrame(graphics, this.flip);
                    this.frame++;
                    if (this.frame >= 3) {
                        this.frame = 0;
                        this.game.animationIdle = true;
                        this.game.drawCell(graphics, this.pixelX, this.pixelY, 9,
                                9);
                    }
                    this.lastTick = System.currentTimeMillis();
                } else {
                    this.drawFrame(graphics, this.flip);
                }
            }
        }

        /**
         * Shows three frames of the explosion strip 100 ms apart, then marks the animation idle
         * and requests a background redraw to wipe the 27x27 area.
         */
        public final void animateExplosion(final Graphics graphics) {
            if (!this.game.stopped && this.phase == 8 && !this.game.animationIdle) {
                if (System.currentTimeMillis() - this.lastTick > 100) {
                    this.drawPop(graphics);
                    this.frame++;
                    if (this.frame >= 3) {
                        this.frame = 0;
                        this.game.animationIdle = true;
                        this.game.needRedraw = true;
                    }
                    this.lastTick = System.currentTimeMillis();
                } else {
                    this.drawPop(graphics);
                }
            }
        }

        /**
         * The explosion strip holds 27-pixel frames side by side, so frame n starts at x -27n. The
         * 27x27 area is centred on the cell and reaches one cell out on every side.
         */
        public final void drawPop(final Graphics graphics) {
            int x = 0;
            final int cellWidth = 9;
            x = -this.frame * cellWidth * 3;
            final int sx = this.game.screenWidth;
            final int sy = this.game.screenHeight;
            int gx = this.pixelX - cellWidth;
            int gy = this.pixelY - cellWidth;
            int gw = 27;
            int gh = 27;
            int shiftY = 0;
            int shiftX = 0;

            // Trim the 3x3 explosion frame where it would cross the grid edges
            if (gy < this.game.gridTop) {
                // Each trim moves the clip but shifts the image back by the same amount (shiftY,
                // shiftX), so the frame stays aligned. Column 0 on an even row has gx -2, which
                // moves to 7 with shiftX -9, so the image still starts at -2.
                gy += cellWidth;
                gh -= cellWidth;
                shiftY = -cellWidth;
            }
            // Near the right wall the clip is narrowed to end at x 119. Column 11 on an even row
            // has gx 97 and is cut to width 22; on an odd row it has gx 101 and is cut to width
            // 18.
            if (gx + gw - cellWidth > 110) {
                if (this.rowParity == 0) {
                    gw = 22;
                } else if (this.rowParity == 1) {
                    gw = 18;
                }
            } else if (gx < 7) {
                if (this.rowParity == 0) {
                    gx += cellWidth;
                    gw -= cellWidth;
                    shiftX = -cellWidth;
                } else if (this.rowParity == 1) {
                    gx += cellWidth / 2;
                    gw = 22;
                    shiftX = -(cellWidth / 2);
                }
            }
            graphics.clipRect(gx, gy, gw, gh);
            graphics.drawImage(this.game.explosionImage, gx + x + shiftX, gy + shiftY,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, sx, sy);
        }
    }

    /**
     * Holds the aim angle and the one bullet in flight. A shot runs prepare, then stepFlight each
     * frame (advance for a piercing shot) until it lands, then settleShot applies the result.
     * drawTarget reuses the same fields for a simulated shot, so it must not run while a real
     * bullet flies.
     */
    private class Shooter {
        /**
         * Centre the current straight segment started from. Each step places the bullet at pivot
         * plus travel along shotAngle, and a wall bounce moves the pivot to the wall.
         */
        int pivotX;
        int pivotY;
        /**
         * Distance along the current segment, growing by speed (7) each step.
         */
        int travel;
        int speed;
        /**
         * Angle of the bullet in flight: copied from angle by prepare and mirrored at each wall
         * bounce.
         */
        int shotAngle;
        /**
         * Top-left corner of the 9x9 bullet; prevX and prevY hold the previous position, which
         * drawPrev clears.
         */
        int bulletX;
        int bulletY;
        int prevX;
        int prevY;
        /**
         * Sprite index of the bubble being shot. 0 to 6 are plain colours; 7, 8 and 9 get their
         * own branches in settleShot.
         */
        int face;
        /**
         * candCol and candRow are the cell under the bullet centre on the latest step. cellCol and
         * cellRow are the last empty candidate accepted, where the shot will settle.
         */
        int candCol;
        int candRow;
        int cellCol;
        int cellRow;
        boolean bounceLeft;
        boolean bounceRight;
        /**
         * Step counter whose parity lets stepFlight take a second step in the same frame.
         */
        int ticks;
        /**
         * turnDir is set by the turn keys and cleared on release. turnStep is also set by the keys
         * but is only cleared by drawTarget once the predicted landing cell changes.
         */
        int turnDir;
        int turnStep;
        /**
         * Aim angle, kept within 300..1500 and reset to 900.
         */
        int angle;
        long aimTimer;

        long blinkTime;
        boolean blink;
        boolean aimChanged;
        /**
         * Landing cell predicted by the previous drawTarget, used to see whether turning has moved
         * the prediction yet.
         */
        int lastCellCol;
        int lastCellRow;

        private final GameCanvas game;

        Shooter() {
            super();
            this.game = GameCanvas.this;
            this.speed = 7;
            this.face = 1;
            this.turnDir = 0;
            this.turnStep = 0;
            this.angle = 900;
            this.blink = false;
            this.aimChanged = false;
            this.lastCellCol = 0;
            this.lastCellRow = 0;
        }

        final void resetAim() {
            this.angle = 900;
            this.turnDir = 0;
        }

        /**
         * The bullet is stored by its top-left corner; these four helpers convert to and from its
         * centre, 4 pixels in on each axis of the 9x9 tile.
         */
        final int toCenterX(final int left) {
            return left + 4;
        }

        final int toCenterY(final int top) {
            return top + 4;
        }

        final int toLeftX(final int cx) {
            return cx - 4;
        }

        final int toTopY(final int cy) {
            return cy - 4;
        }

        /**
         * Begins a straight segment from the centre (cx, cy) at angle ang, with zero travel.
         */
        final void start(final int cx, final int cy, final int ang) {
            this.pivotX = cx;
            this.pivotY = cy;
            this.bulletX = this.toLeftX(this.pivotX);
            this.bulletY = this.toTopY(this.pivotY);
            this.shotAngle = ang;
            this.travel = 0;
        }

        /**
         * Puts the bullet at the launcher centre, x 63 and y launcherY + 4, and seeds both the
         * candidate and the landing cell from there. updateCandidate later compares new candidates
         * against this seed.
         */
        final void reset(final int ang) {
            this.start(63, this.game.launcherY + 4, ang);
            this.candCol = this.cellCol = this.candidateCol();
            this.candRow = this.cellRow = this.candidateRow();
        }

        /**
         * The aim is copied into shotAngle before reset, because reset starts the segment at
         * shotAngle. The bounce flags and tick count are cleared for the new flight.
         */
        public final void prepare(final int face) {
            this.ticks = 0;
            this.shotAngle = this.angle;
            this.face = face;
            this.reset(this.shotAngle);
            this.bounceRight = false;
            this.bounceLeft = false;
        }

        public final void drawFace(final Graphics graphics,
                final boolean flipped) {
            int syOffset = 0;
            final int cellWidth = 9;
            final int cellHeight = 9;
            if (flipped) {
                syOffset = -cellWidth;
            }
            final int sxOffset = -this.face * cellWidth;
            graphics.clipRect(this.bulletX, this.bulletY, cellWidth, cellHeight);
            graphics.drawImage(this.game.facesImage, this.bulletX + sxOffset,
                    this.bulletY + syOffset, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        }

        public final void drawPrev(final Graphics graphics) {
            this.game.drawCell(graphics, this.prevX, this.prevY, 9, 9);
        }

        /**
         * The clamped row is found first because odd rows are offset. Example: centre x 46 gives
         * (46 - 7) / 9 = 4 on an even row but (46 - 11) / 9 = 3 on an odd row.
         */
        final int candidateCol() {
            final int r = this.candidateRow();
            int c = this.game.columnFromX(this.toCenterX(this.bulletX), r);
            if (c < 0) {
                c = 0;
            } else if (c > 11) {
                c = 11;
            }
            return c;
        }

        final int candidateRow() {
            int r = this.game.rowFromY(this.toCenterY(this.bulletY));
            if (r < 0) {
                r = 0;
            } else if (r > 8) {
                r = 8;
            }
            return r;
        }

        /**
         * A new candidate becomes the landing cell only when it is empty and the move from the
         * previous candidate is not a squeeze between two occupied cells. An occupied candidate
         * leaves the last accepted cell in place.
         */
        final void updateCandidate() {
            final int prevCol = this.candCol;
            final int prevRow = this.candRow;
            this.candCol = this.candidateCol();
            this.candRow = this.candidateRow();
            if (this.game.cells[this.game.cellIndex(this.candCol, this.candRow)].color < 0) {
                if (!this.canSlide(prevCol, prevRow, this.candCol,
                        this.candRow)) {
                    this.cellCol = this.candCol;
                    this.cellRow = this.candRow;
                }
            }
        }

        /**
         * Returns false when the step stays in one column or one row, or is the diagonal that each
         * row parity allows directly. Otherwise it returns true when both flanking cells are
         * occupied: (tCol + dCol, tRow) and (fCol - dCol, fRow), with dCol pointing back toward
         * the start column. Example: a step from (3, 1) to (2, 0) has dCol 1, so (3, 0) and (2, 1)
         * are checked.
         */
        final boolean canSlide(final int fCol, final int fRow, final int tCol,
                final int tRow) {
            if (fCol == tCol || fRow == tRow) {
                return false;
            }
            if (tRow % 2 == 0 && tCol == fCol + 1) {
                return false;
            }
            if (tRow % 2 == 1 && tCol == fCol - 1) {
                return false;
            }
            final int dCol = tCol < fCol ? 1 : -1;
            if (!(this.game.cells[this.game.cellIndex(tCol + dCol,
                    tRow)].color <= -1)
                    && !(this.game.cells[this.game.cellIndex(fCol - dCol,
                            fRow)].color <= -1)) {
                return true;
            }
            return false;
        }

        /**
         * Returns false once the bullet has landed. Apart from the first frame, ticks is odd at
         * the end of each frame, so the first step of the next frame makes it even and a second
         * step follows unless a bounce flag is set. Example: frame 1 ends at tick 1, frame 2 steps
         * to 2 and 3, frame 3 to 4 and 5.
         */
        public final boolean stepFlight() {
            this.prevX = this.bulletX;
            this.prevY = this.bulletY;
            this.moveBounce();
            if (this.landBullet()) {
                return false;
            }
            if (this.ticks % 2 == 0 && !this.bounceLeft && !this.bounceRight) {
                this.moveBounce();
                if (this.landBullet()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Used for the piercing shot. move stops at the walls and the top instead of bouncing, and
         * a false result means the bullet has stopped. On a stop the previous position is set to
         * the clamped spot, so drawPrev clears where the bullet ended.
         */
        public final boolean advance() {
            this.prevX = this.bulletX;
            this.prevY = this.bulletY;
            if (!this.move()) {
                this.prevX = this.bulletX;
                this.prevY = this.bulletY;
                return false;
            }
            return true;
        }

        final boolean move() {
            this.ticks += 1;
            int dx = 0;
            int dy = 0;
            this.travel += this.speed;
            final long cos = AngleTable.cos(this.shotAngle);
            final long sin = AngleTable.sin(this.shotAngle);

            // travel times the table value, shifted right by 11 (divided by 2048), gives the pixel
            // offset along each axis. Screen y grows downward, so dy is subtracted from the pivot.
            dx = (int) (this.travel * cos >> 11);
            dy = (int) (this.travel * sin >> 11);

            this.bulletX = this.toLeftX(this.pivotX + dx);
            this.bulletY = this.toTopY(this.pivotY - dy);

            // Each limit clamps the bullet to the edge and reports a stop without calling
            // updateCandidate, so the landing cell stays the last one accepted.
            if (this.bulletY < this.game.gridTop) {
                this.bulletY = this.game.gridTop;
                return false;
            }
            if (this.bulletX <= 7) {
                this.bulletX = 7;
                return false;
            }
            if (this.bulletX + 9 >= 119) {
                this.bulletX = 110;
                return false;
            }

            this.updateCandidate();
            return true;

        }

        /**
         * Same stepping as move, but the side walls reflect the bullet instead of stopping it, and
         * the top is not tested here; landBullet handles the top.
         */
        final void moveBounce() {
            this.ticks += 1;
            final int prevX = this.bulletX;
            final int prevY = this.bulletY;

            this.travel += this.speed;

            final long cos = AngleTable.cos(this.shotAngle);
            final long sin = AngleTable.sin(this.shotAngle);

            int dx = (int) (this.travel * cos >> 11);
            final int dy = (int) (this.travel * sin >> 11);

            this.bulletX = this.toLeftX(this.pivotX + dx);
            this.bulletY = this.toTopY(this.pivotY - dy);

            // A flag set on the bouncing step stops a second bounce off the same wall on the next
            // step; both flags clear once the bullet is away from the walls. dx is reused to hold
            // the wall x, 7 or 110.
            if (this.bulletX <= 7 && !this.bounceLeft) {
                dx = 7;
                this.bounceLeft = true;
            } else if (this.bulletX + 9 >= 119 && !this.bounceRight) {
                dx = 110;
                this.bounceRight = true;
            } else {
                this.bounceRight = false;
                this.bounceLeft = false;
            }
            if (this.bounceLeft || this.bounceRight) {
                // Place the bullet on the wall and restart the flight with the mirrored angle
                final int slope = (prevY - this.bulletY) * (dx - prevX)
                        / (prevX - this.bulletX);
                this.bulletX = dx;
                this.bulletY = prevY + slope;

                // 1800 minus the angle mirrors it about 900, so 600 becomes 1200; the new segment
                // starts at the wall with zero travel.
                final int ANGLE_HALF = 1800;
                this.start(this.toCenterX(this.bulletX),
                        this.toCenterY(this.bulletY), ANGLE_HALF - this.shotAngle);
            }

            this.updateCandidate();
        }

        /**
         * Only occupied cells count. Both boxes are passed to AngleTable.rectsOverlap 6 wide and 9
         * high, three pixels narrower than the tile.
         */
        final boolean hitsCell(final int col, final int row) {
            final int cellSize = 9;
            if (this.game.cells[this.game.cellIndex(col, row)].color < 0) {
                return false;
            }
            final int px = this.bulletX;
            final int py = this.bulletY;
            final int cx = this.game.cellX(col, row);
            final int cy = this.game.rowY(row);
            return AngleTable.rectsOverlap(px, py, cellSize - 3, cellSize, cx, cy, cellSize - 3,
                    cellSize);
        }

        final void snapToCell() {
            this.bulletX = this.game.cellX(this.cellCol, this.cellRow);
            this.bulletY = this.game.rowY(this.cellRow);
        }

        /**
         * Applies the landed shot by face: 0 to 6 place the colour and pop groups of three or
         * more, 8 clears the cell and its neighbours, 7 takes the colour that forms the biggest
         * group, and 9 clears the neighbours. Each popped or dropped piece scores 10, and gameMode
         * 1 never drops floating pieces. meterLevel is adjusted afterwards.
         */
        final void settleShot() {
            int dropped = 0;
            if (this.face <= 6) {
                final int count = this.game.popConnected(this.cellCol,
                        this.cellRow, this.face, 0);
                // burstGroup must run before dropFloatingBlocks, which wipes the marks it
                // reads.
                if (count >= 3) {
                    // Example: a group of 4 that leaves 2 pieces floating scores 40 and then 20,
                    // and in mode 2 sends 6.
                    int n = count;
                    this.game.score += n * 10;
                    this.game.burstGroup();
                    this.game.flashing = true;
                    if (this.game.gameMode != 1) {
                        dropped = this.game.dropFloatingBlocks();
                        this.game.score += dropped * 10;
                        n += dropped;
                        this.game.needRedraw = true;
                    }

                    if (this.game.gameMode == 2) {
                        // In mode 2 the popped-plus-dropped count goes to midlet.sendCode, the
                        // same call that carries the 1000+ codes; handleCommand reads values below
                        // 1000 as bubbles to add.
                        midlet.sendCode(n);
                    }
                }
            } else if (this.face == 8) {
                // The landing cell was never filled; clearCell empties its six neighbours and
                // itself before the explosion plays there.
                this.game.clearCell(this.cellCol, this.cellRow);
                this.game.popAnimator.start(this.cellCol, this.cellRow, 8);
                if (this.game.gameMode != 1) {
                    dropped = this.game.dropFloatingBlocks();
                    this.game.score += dropped * 10;
                }
                this.game.needRedraw = true;
            } else if (this.face == 7) {
                // chooseColor counts with popMode 1, which leaves the landing cell empty so
                // popConnected can place the chosen colour. With fewer than three matches the
                // piece stays as a lone bubble of that colour.
                final int bestColor = this.game.chooseColor(this.cellCol,
                        this.cellRow);
                final int max = this.game.popConnected(this.cellCol,
                        this.cellRow, bestColor, 0);
                this.game.popAnimator.start(this.cellCol, this.cellRow, 7);

                if (max >= 3) {
                    this.game.score += max * 10;
                    this.game.burstGroup();
                    this.game.flashing = true;
                    if (this.game.gameMode != 1) {
                        dropped = this.game.dropFloatingBlocks();
                        this.game.score += dropped * 10;
                    }
                    this.game.needRedraw = true;
                }
            } else if (this.face == 9) {
                // The landing cell itself stays empty. For a piercing shot paint calls settleShot
                // on every step, so neighbours are cleared along the whole path.
                this.game.explodeBlocks(this.cellCol, this.cellRow);
                if (this.game.gameMode != 1) {
                    dropped = this.game.dropFloatingBlocks();
                    this.game.score += dropped * 10;
                }
                this.game.needRedraw = true;
            }
            // Each real placement adds 5 (see popConnected), and drops take 5 per piece back.
            // Example: the 13th placement with no drops lifts the meter from 60 to 65, which is
            // past 60, so the meter resets and the grid moves down a row. In mode 1 the meter
            // never grows.
            if (dropped > 0) {
                this.game.meterLevel -= 5 * dropped;
                if (this.game.meterLevel < 0) {
                    this.game.meterLevel = 0;
                }
            } else if (this.game.meterLevel > 60) {
                this.game.meterLevel = 0;
                // Moving gridTop shifts rowY for every row, so checkRoundEnd detects a loss one
                // row sooner; drawExtraRows fills the vacated band.
                this.game.gridTop += 9;
                this.game.extraRows += 1;
                this.game.needRedraw = true;
            }

        }

        /**
         * At the top the shot goes to row 0 of its column, or row 1 when row 0 is taken. If row 1
         * is taken too, the columns to the left and then the right are tried, clamped to 0 and 11.
         * Lower down, landing is decided by routeToNeighbor.
         */
        final boolean landBullet() {
            if (this.bulletY <= this.game.gridTop) {
                this.cellRow = 0;
                if (this.game.cells[this.game.cellIndex(this.cellCol, this.cellRow)].color > -1) {
                    this.cellRow += 1;
                    if (this.game.cells[this.game.cellIndex(this.cellCol,
                            this.cellRow)].color > -1) {
                        int nc = 0;
                        if (this.cellCol - 1 < 0) {
                            nc = 0;
                        } else {
                            nc = this.cellCol - 1;
                        }
                        if (this.game.cells[this.game.cellIndex(nc,
                                this.cellRow)].color < 0) {
                            this.cellCol = nc;
                        } else {
                            if (this.cellCol + 1 > 11) {
                                nc = 11;
                            } else {
                                nc = this.cellCol + 1;
                            }
                            if (this.game.cells[this.game.cellIndex(nc,
                                    this.cellRow)].color < 0) {
                                this.cellCol = nc;
                            }
                        }
                    }
                }
                this.snapToCell();
                return true;
            }
            return this.routeToNeighbor();
        }

        /**
         * Checks the 3x3 block of cells around the candidate for an occupied cell overlapping the
         * bullet. Only whether any overlap exists matters, so the scan stops at the first one.
         */
        final boolean routeToNeighbor() {
            boolean hit = false;
            int cmin = this.candCol - 1;
            int cmax = this.candCol + 1;
            int rmin = this.candRow - 1;
            int rmax = this.candRow + 1;

            cmin = Math.max(0, cmin);
            cmax = Math.min(11, cmax);
            rmin = Math.max(0, rmin);
            rmax = Math.min(8, rmax);

            for (int row = rmax; row >= rmin; row -= 1) {
                for (int col = cmin; col <= cmax; col++) {
                    if (this.hitsCell(col, row)) {
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    break;
                }
            }
            if (hit) {
                // A landing cell off row 0 must touch an occupied cell. Otherwise the cells to its
                // right and then its left are tried, and if neither is empty with an occupied
                // neighbour, false keeps the bullet flying.
                if (this.cellRow != 0
                        && !this.game.hasNeighborBlock(this.cellCol, this.cellRow)) {
                    int nc = 0;
                    if ((nc = this.cellCol + 1) > 11) {
                        nc = 11;
                    }
                    if (this.game.cells[this.game.cellIndex(nc,
                            this.cellRow)].color < 0) {
                        if (this.game.hasNeighborBlock(nc, this.cellRow)) {
                            this.cellCol = nc;
                            this.snapToCell();
                            return true;
                        }
                    }
                    if ((nc = this.cellCol - 1) < 0) {
                        nc = 0;
                    }
                    if (this.game.cells[this.game.cellIndex(nc,
                            this.cellRow)].color < 0) {
                        if (this.game.hasNeighborBlock(nc, this.cellRow)) {
                            this.cellCol = nc;
                            this.snapToCell();
                            return true;
                        }
                    }
                    return false;
                }
                this.snapToCell();
                return true;
            }
            return false;
        }

        /**
         * Turning speeds up the longer the key is held, timed from keyTime: 15 per frame under 300
         * ms, 35 up to 500 ms, 45 after that. Example: held for 400 ms, the angle rises by 35 each
         * frame until it is clamped at 1500. LEFT turns toward 1500 and RIGHT toward 300.
         */
        final void updateAim() {
            int turnSpeed = 0;
            long delay = 0;
            if (this.turnDir == 0 || this.angle < 300 || this.angle > 1500) {
                return;
            }
            if (this.turnDir == 1) {
                if ((delay = System.currentTimeMillis() - this.game.keyTime) >= 300
                        && delay <= 500) {
                    turnSpeed = 35;
                } else if (delay >= 500) {
                    turnSpeed = 45;
                } else {
                    turnSpeed = 15;
                }
                this.angle += turnSpeed;
                if (this.angle >= 1500) {
                    this.angle = 1500;
                }
                this.aimChanged = true;
                return;
            }
            if (this.turnDir == -1) {
                if ((delay = System.currentTimeMillis() - this.game.keyTime) >= 300
                        && delay <= 500) {
                    turnSpeed = 35;
                } else if (delay >= 500) {
                    turnSpeed = 45;
                } else {
                    turnSpeed = 15;
                }
                this.angle -= turnSpeed;
                if (this.angle <= 300) {
                    this.angle = 300;
                }
                this.aimChanged = true;
            }

        }

        /**
         * An aim change triggers a full background redraw, which wipes the old aim rings.
         */
        final void clearAimFlag(final Graphics graphics) {
            if (this.aimChanged) {
                this.game.needRedraw = true;
                this.aimChanged = false;
            }
        }

        /**
         * Draws three circles along the aim line, 15, 10 and 4 pixels from (63, launcherY), with
         * diameters 3, 5 and 7. Each is offset by its radius so it is centred on its point.
         */
        final void drawAimRings(final Graphics graphics) {
            int ang = this.angle;
            final int ANGLE_MIN = 300;
            final int ANGLE_MAX = 1500;
            final int RADIUS_FAR = 15;
            if ((ang = this.angle) < ANGLE_MIN) {
                ang = ANGLE_MIN;
            }
            if (ang > ANGLE_MAX) {
                ang = ANGLE_MAX;
            }

            final int centerX = 63;
            final int centerY = this.game.launcherY;
            graphics.setColor(0x00ffff);
            graphics.drawArc(centerX + (RADIUS_FAR * AngleTable.cos(ang) >> 11)
                    - 1, centerY
                    - (RADIUS_FAR * AngleTable.sin(ang) >> 11) - 1, 3, 3, 0,
                    360);
            graphics.drawArc(centerX + (10 * AngleTable.cos(ang) >> 11) - 2,
                    centerY - (10 * AngleTable.sin(ang) >> 11) - 2, 5, 5, 0,
                    360);
            graphics.drawArc(centerX + (4 * AngleTable.cos(ang) >> 11) - 3,
                    centerY - (4 * AngleTable.sin(ang) >> 11) - 3, 7, 7, 0,
                    360);

        }

        /**
         * The current bubble sits at x 59, centred on the pivot x 63, and the next bubble sits at
         * x 88, 3 pixels lower. Both blink together and get their backgrounds filled first.
         */
        final void drawCannon(final Graphics graphics) {
            final int BUBBLE_STRIP = 3;
            final int bubbleY = this.game.launcherY + 4;
            graphics.setColor(0x1f304a);
            graphics.fillRect(59, bubbleY, 9, 9);
            this.game.drawBubbleAt(graphics, 59, bubbleY, this.game.currentBubble, this.blink);

            graphics.setColor(0x1f304a);
            graphics.fillRect(88, bubbleY + BUBBLE_STRIP, 9, 9);
            this.game.drawBubbleAt(graphics, 88, bubbleY + BUBBLE_STRIP, this.game.nextBubble,
                    this.blink);
        }

        /**
         * Clears the marker of the previous prediction; cellCol and cellRow still hold the last
         * simulated landing cell at this point.
         */
        final void drawBulletCell(final Graphics graphics) {
            final int px = this.game.cellX(this.cellCol, this.cellRow);
            final int py = this.game.rowY(this.cellRow);
            this.game.drawCell(graphics, px, py, 9, 9);
        }

        final void drawTarget(final Graphics graphics) {

            if (!this.game.stopped) {
                // Simulate a shot to find the cell the bubble would land in
                this.prepare(1);
                while (!this.landBullet()) {
                    this.moveBounce();
                }

                // While turnStep lasts, the aim keeps moving 15 per frame as long as the predicted
                // cell stays the same. turnStep is cleared once the cell changes, so a single tap
                // moves the aim on to the next landing cell.
                if (this.lastCellCol == this.cellCol
                        && this.lastCellRow == this.cellRow) {

                    if (this.turnStep == 1) {
                        this.angle += 15;
                    } else if (this.turnStep == -1) {
                        this.angle -= 15;
                    }

                    if (this.angle < 300) {
                        this.angle = 300;
                    } else if (this.angle > 1500) {
                        this.angle = 1500;
                    }
                    this.game.needRedraw = true;
                } else {
                    this.turnStep = 0;
                }

                // Draws a crosshair marker inside the 9x9 landing cell: an outer circle, a ring
                // filled black, and two centre lines.
                final int cellSize = 9;
                final int px = this.game.cellX(this.cellCol, this.cellRow);
                final int py = this.game.rowY(this.cellRow);
                this.lastCellCol = this.cellCol;
                this.lastCellRow = this.cellRow;

                graphics.setColor(0x00ff00);
                graphics.clipRect(px, py, cellSize, cellSize);

                graphics.drawArc(px, py, cellSize - 1, cellSize - 1, 0, 360);

                graphics.setColor(0x00ff00);
                graphics.drawArc(px + 2, py + 2, 4, 4, 0, 360);

                graphics.setColor(0x00ff00);
                graphics.drawLine(px + 4, py, px + 4, py + cellSize);
                graphics.drawLine(px, py + 4, px + cellSize, py + 4);

                graphics.setColor(0x000000);
                graphics.fillArc(px + 2, py + 2, 4, 4, 0, 360);

                graphics.setColor(0x00ff00);
                graphics.drawArc(px + 2, py + 2, 4, 4, 0, 360);
                graphics.setClip(0, 0, this.game.screenWidth,
                        this.game.screenHeight);
            }
        }

        /**
         * Runs the aim update, the blink clock, the landing prediction, then the rings and the
         * cannon, in that order; nothing happens while stopped.
         */
        final void paintShooter(final Graphics graphics) {
            int blinkInterval = 100;
            if (!this.game.stopped) {
                // Runs on any frame at least 1 ms after the last one, so the turning speed follows
                // the frame rate.
                if (System.currentTimeMillis() - this.aimTimer > 0) {
                    this.updateAim();
                    this.aimTimer = System.currentTimeMillis();
                    this.clearAimFlag(graphics);
                }
                if (System.currentTimeMillis() - this.blinkTime > blinkInterval) {
                    this.blinkTime = System.currentTimeMillis();
                    if (this.blink) {
                        this.blink = false;
                    } else {
                        this.blink = true;
                    }
                }
                // The prediction is skipped in states 2 and 7 and while paused, because its
                // simulated shot overwrites the fields of a bullet in flight.
                if (this.game.state != 2 && !this.game.paused
                        && this.game.state != 7) {
                    this.drawBulletCell(graphics);
                    this.drawTarget(graphics);
                }
                this.drawAimRings(graphics);
                this.drawCannon(graphics);
            }
        }
    }

    /**
     * Shared by randomInt and Cell.randomizeDuration.
     */
    static Random random;
    /**
     * Pixel y of row 0. It starts at 20 and moves down 9 with each extra row.
     */
    int gridTop;
    /**
     * Set once in the constructor to 92 and not moved with gridTop; Bubble.outOfBounds ends falls
     * there.
     */
    int gridBottom;
    /**
     * Pixel y of the launcher, 108, fixed by the constructor.
     */
    int launcherY;
    static final int[] progressBarPos;
    Image facesImage;
    Image explosionImage;
    Image blockImage;
    Image boomImage;
    Thread thread;
    /**
     * 108 cells: 12 columns by 9 rows, row-major.
     */
    Cell[] cells;
    Shooter shooter;
    PopAnimator popAnimator;
    /**
     * Requests a full background repaint at the start of the next paint.
     */
    boolean needRedraw;
    /**
     * Set when a face-9 bubble is fired; it sends paint through state 7 and pauses row rotation.
     */
    boolean piercingShot;
    boolean paused;
    boolean animationIdle;
    /**
     * Cleared by the fire key and set again by every visible paint, so rotateRows skips a frame in
     * between.
     */
    boolean fireReady;
    /**
     * bubblesRising and bubblesFalling are recomputed by each paintCells and read by the state
     * logic of the next paint.
     */
    boolean bubblesRising;
    boolean bubblesFalling;
    /**
     * Ends the run loop and freezes every timed animation.
     */
    boolean stopped;
    boolean hidden;
    boolean gameOver;
    boolean flashing;
    int currentBubble;
    /**
     * Shared scratch filled by computeNeighbors. neighborRows holds column numbers and
     * neighborCols row numbers, read as cellIndex(neighborRows[n], neighborCols[n]).
     */
    int[] neighborRows;
    int[] neighborCols;
    int screenWidth;
    int screenHeight;
    /**
     * Round state driven by paint: 1 ready to fire, 2 flight, 7 piercing flight, 3 waiting for
     * effects, 6 unpause, 4 incoming bubbles, 8 and 9 round over.
     */
    int state;
    int meterLevel;
    /**
     * -1 while the round runs, 1 after a win (stage advanced, bonus awarded), 0 after a loss.
     */
    int outcome;
    /**
     * Both grow with each incoming count below 1000. attackCount falls as spawnGarbage launches
     * pieces; pendingDrops falls as they land.
     */
    int pendingDrops;
    int attackCount;
    int extraRows;
    int gameMode;
    int[] colorCounts;
    int playType;
    long lastRotateTime;
    long stateStart;
    int score;
    int shotCount;
    long startTime;
    int elapsed;
    int levelIndex;
    int frame;
    long flashTime;
    long keyTime;
    /**
     * Snapshot of the stage and level taken in startGame. checkRoundEnd advances the real counters
     * at a win, and drawLevelLabel reads the snapshot so the label does not change before the
     * round ends.
     */
    int shownModeZeroStage;
    int shownModeOneStage;
    int shownLevel;
    int modeZeroStage;
    int modeOneStage;
    int nextBubble;
    /**
     * idleCount, timerArmed and idleSince run the idle check of checkIdleTimeout; a pong re-arms
     * timerArmed.
     */
    int idleCount;
    boolean timerArmed;
    long idleSince;
    boolean remotePaused;
    /**
     * Owning MIDlet, held statically so the inner classes and the anonymous threads can reach it
     * for screens and sendCode.
     */
    static Snood2 midlet;
    long hideTime;
    long showTime;
    boolean hideTimedOut;
    boolean showTimedOut;

    /**
     * Runs once per 60 seconds in mode 2. If a pong re-armed the timer since the last check, it
     * sends a ping (1004) and disarms. Otherwise idleCount rises, and the third silent minute in a
     * row sends 1002 and ends the round with outcome 1. Example: ping at 60 s, no pong, counts at
     * 120, 180 and 240 s, round ends at 240 s.
     */
    public final void checkIdleTimeout() {
        if (System.currentTimeMillis() - this.idleSince >= 60000) {
            if (!this.timerArmed) {
                this.idleCount += 1;
                this.idleSince = System.currentTimeMillis();
                if (this.idleCount == 3) {
                    midlet.sendCode(1002);
                    this.gameOver = true;
                    this.outcome = 1;
                    this.endRound();
                }
            } else {
                this.idleCount = 0;
                this.timerArmed = false;
                this.idleSince = System.currentTimeMillis();
                midlet.sendCode(1004);
            }
        }
    }

    public final void resetScore() {
        this.score = 0;
    }

    public final void startGame(final int mode, final int playType) {
        boolean stagesCleared = false;
        this.idleSince = System.currentTimeMillis();
        // initCells must run first, because resetGame loops over cells.
        this.initCells();
        this.resetGame();
        this.stopped = false;
        this.gameMode = mode;
        this.playType = playType;
        int stage = 0;

        midlet.menu.showScreenById(23);
        // playType 1 levels wrap after the ninth. For playType 2, once a mode's stage counter
        // reaches 9 it wraps and menu 17 is shown instead of a game.
        if (this.playType == 1) {
            if (this.levelIndex >= 9) {
                this.levelIndex = 0;
            }
            this.fillRows(playType, this.levelIndex);
        } else if (this.playType == 2) {
            if (this.gameMode == 0) {
                if (this.modeZeroStage >= 9) {
                    this.modeZeroStage = 0;
                    stagesCleared = true;
                } else {
                    stage = this.modeZeroStage;
                    this.fillRows(playType, stage);
                }
            } else if (this.gameMode == 1) {
                if (this.modeOneStage >= 9) {
                    this.modeOneStage = 0;
                    stagesCleared = true;
                } else {
                    stage = this.modeOneStage;
                    this.fillRows(playType, stage);
                }
            }
        }
        // Mode 2 always starts from level entry 0 with a zero score and starts the clock that
        // checkRoundEnd reports as elapsed time.
        if (this.gameMode == 2) {
            this.resetScore();
            this.fillRows(playType, 0);
            this.startTime = System.currentTimeMillis();
        }
        this.shownModeZeroStage = this.modeZeroStage;
        this.shownModeOneStage = this.modeOneStage;
        this.shownLevel = this.levelIndex;
        // A started round gets a new repaint thread, and the canvas becomes the current screen.
        if (!stagesCleared) {
            this.thread = new Thread(this);
            this.thread.start();
            midlet.setScreen(this);
        } else {
            midlet.showMenuScreen(17);
            this.resetScore();
        }
    }

    /**
     * Only null images are loaded. Any exception ends the loading and is ignored, leaving that
     * image and those after it null.
     */
    public final void loadImages() {
        try {
            if (this.facesImage == null) {
                this.facesImage = Image.createImage("/faces.png");
            }
            if (this.explosionImage == null) {

                this.explosionImage = Image.createImage("/explosion.png");
            }
            if (this.blockImage == null) {

                this.blockImage = Image.createImage("/block_new.png");
            }
            if (this.boomImage == null) {

                this.boomImage = Image.createImage("/booms.png");
            }
        } catch (final Exception e) {
        }
    }

    public final boolean isRemoteMode() {
        if (this.gameMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * Mode 2 is the one that exchanges codes with a peer.
     */
    public final void setRemoteMode() {
        this.gameMode = 2;
    }

    public final boolean isModeZero() {
        if (this.gameMode == 0) {
            return true;
        }
        return false;
    }

    public final boolean isModeOne() {
        if (this.gameMode == 1) {
            return true;
        }
        return false;
    }

    static {
        GameCanvas.random = new Random();
        progressBarPos = new int[] { 30, 3 };
    }

    /**
     * Fixes the grid layout: row 0 at y 20, gridBottom 92, launcher at 108. Images load here once;
     * the cell array is only created by initCells.
     */
    public GameCanvas(final Snood2 app) {
        super();
        this.gridTop = 20;
        this.gridBottom = this.gridTop + 72;
        this.launcherY = this.gridBottom + 9 + 7;
        this.facesImage = null;
        this.explosionImage = null;
        this.blockImage = null;
        this.boomImage = null;
        this.thread = null;
        this.cells = null;
        this.shooter = null;
        this.popAnimator = null;
        this.needRedraw = false;
        this.piercingShot = false;
        this.paused = false;
        this.animationIdle = true;
        this.fireReady = true;
        this.bubblesRising = false;
        this.bubblesFalling = false;
        this.stopped = false;
        this.hidden = false;
        this.gameOver = false;
        this.flashing = false;
        this.currentBubble = 0;
        this.neighborRows = null;
        this.neighborCols = null;
        this.state = 10;
        this.meterLevel = 0;
        this.outcome = 0;
        this.pendingDrops = 0;
        this.attackCount = 0;
        this.extraRows = 0;
        this.gameMode = -1;
        this.colorCounts = null;
        this.playType = -1;
        this.lastRotateTime = 0;
        this.stateStart = 0;
        this.score = 0;
        this.shotCount = 0;
        this.startTime = 0;
        this.elapsed = 0;
        this.levelIndex = 0;
        this.frame = 0;
        this.flashTime = 0;
        this.keyTime = 0;
        this.shownModeZeroStage = 0;
        this.shownModeOneStage = 0;
        this.shownLevel = 0;
        this.modeZeroStage = 0;
        this.modeOneStage = 0;
        this.nextBubble = 0;
        this.idleCount = 0;
        this.timerArmed = true;
        this.idleSince = 0;
        this.remotePaused = false;
        this.hideTime = 0;
        this.showTime = 0;
        this.hideTimedOut = false;
        this.showTimedOut = false;
        GameCanvas.midlet = app;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.loadImages();
        this.colorCounts = new int[8];
        this.shooter = new Shooter();
        this.popAnimator = new PopAnimator();
    }

    /**
     * cells must be non-null; initCells recreates the arrays afterwards.
     */
    public final void releaseCells() {
        for (int i = 0; i < 108; i++) {
            this.cells[i].reset();
        }
        this.cells = null;
        this.neighborRows = null;
        this.neighborCols = null;
    }

    /**
     * Creates the 108 cells and the two six-slot neighbour arrays only when they are missing, so
     * repeated calls reuse them.
     */
    public final void initCells() {
        int i = 0;
        if (this.cells == null) {
            this.cells = new Cell[108];
            for (i = 0; i < 108; i++) {
                this.cells[i] = new Cell();
            }
        }
        if (this.neighborRows == null) {
            this.neighborRows = new int[6];
        }
        if (this.neighborCols == null) {
            this.neighborCols = new int[6];
        }
    }

    /**
     * state ends at 1 and needRedraw at true; the earlier assignments to both are overwritten.
     */
    public final void resetGame() {
        for (int i = 0; i < 108; i++) {
            this.cells[i].reset();
        }
        this.state = 10;
        this.extraRows = 0;
        this.gridTop = 20;
        this.meterLevel = 0;
        this.pendingDrops = 0;
        this.attackCount = 0;
        this.shotCount = 0;
        this.outcome = -1;
        this.idleCount = 0;
        this.needRedraw = false;
        this.piercingShot = false;
        this.paused = false;
        this.stopped = false;
        this.animationIdle = true;
        this.gameOver = false;
        this.timerArmed = true;
        this.remotePaused = false;
        this.hidden = false;
        this.needRedraw = true;
        this.state = 1;
        this.shooter.resetAim();
    }

    /**
     * For playType 2 outside mode 2, entries index + 9 are read, so Resources.levels needs 18
     * entries of at least 84 cells (7 rows). playType 0 fills 5 rows (60 cells) with random colours
     * 0-6. Any other playType leaves the board empty, and nothing happens when cells is null.
     */
    public final void fillRows(final int playType, final int index) {
        if (this.cells != null) {
            if (playType == 2) {
                // Mode 2 reads the entry at index directly, and startGame passes 0.
                if (this.gameMode == 2) {
                    for (int i = 0; i < 84; i++) {
                        this.cells[i].color = Resources.levels[index][i];
                        this.cells[i].randomizeDuration();
                    }
                } else {
                    for (int i = 0; i < 84; i++) {
                        this.cells[i].color = Resources.levels[index + 9][i];
                        this.cells[i].randomizeDuration();
                    }
                }
            } else if (playType == 1) {
                for (int i = 0; i < 84; i++) {
                    this.cells[i].color = Resources.levels[index][i];
                    this.cells[i].randomizeDuration();
                }
            } else if (playType == 0) {
                for (int i = 0; i < 60; i++) {
                    this.cells[i].color = this.randomInt(7);
                    this.cells[i].randomizeDuration();
                }
            }
        }
    }

    public final void setLevel(final int num) {
        this.levelIndex = num;
    }

    // Ends the round when bubbles reach the launcher area or the top row is cleared
    final boolean checkRoundEnd() {
        int bubblePos = -1;
        boolean reachedLauncher = false;
        // A game over raised elsewhere, for example by handleCommand, only moves the round to
        // state 8 here.
        if (this.gameOver) {
            this.paused = true;
            this.stateStart = System.currentTimeMillis();
            this.state = 8;
            return true;
        }
        // The scan starts at the highest index, so the lowest occupied row is tested first. The
        // threshold is launcherY - 18 = 90: with gridTop 20 a piece in row 8 (y 92) loses, and
        // after one extra row (gridTop 29) row 7 already does.
        for (int i = 107; i >= 0; i--) {
            if (this.cells[i].color != -1) {
                if (this.rowY(this.rowOf(i)) >= this.launcherY - 9 * 2) {
                    reachedLauncher = true;
                    break;
                }
            }
        }
        if (reachedLauncher) {
            for (int i = 0; i < 108; i++) {
                if (this.cells[i].color != -1) {
                    // Every remaining piece is given colour 10, which pickNextBubble skips and
                    // chooseColor treats specially.
                    this.cells[i].color = 10;
                }
            }
            this.outcome = 0;
            this.paused = true;
            this.stateStart = System.currentTimeMillis();
            this.state = 8;

            // Mode 2 switches to state 9 and reports the loss with the elapsed milliseconds: code
            // elapsed * 10 + 1000, ending in 0.
            if (this.gameMode == 2) {
                this.state = 9;
                this.elapsed = (int) (System.currentTimeMillis() - this.startTime);

                midlet.sendCode(this.elapsed * 10 + 1000);
            }

            return true;
        }
        // The round is won once the whole top row is empty, since every remaining piece hangs from
        // it.
        for (int i = 0; i < 12; i++) {
            if (this.cells[i].color > -1) {
                bubblePos = 99999;
                break;
            }
        }
        if (bubblePos < 0) {
            if (this.playType == 2) {
                if (this.gameMode == 0) {
                    this.modeZeroStage += 1;
                } else if (this.gameMode == 1) {
                    this.modeOneStage += 1;
                }
            } else if (this.playType == 1) {
                this.levelIndex += 1;
            }
            this.outcome = 1;
            this.paused = true;
            this.stateStart = System.currentTimeMillis();
            this.state = 8;

            if (this.gameMode == 2) {
                this.state = 9;
                this.elapsed = (int) (System.currentTimeMillis() - this.startTime);

                // Example: a win after 45000 ms sends 451001, which handleCommand on the peer
                // splits into last digit 1 and time (451001 - 1000) / 10 = 45000.
                midlet.sendCode(this.elapsed * 10 + 1001);
            }

            return true;
        }
        return false;
    }

    /**
     * Flood fill from an empty cell. It paints the cell newColor and counts the connected cells of
     * that colour, the placed one included, so a lone bubble returns 1. An occupied start cell
     * returns 0 and changes nothing. The link fields form a queue threaded through the cells:
     * scanNum walks it and lastNum is its tail, so each cell is visited once. The group stays
     * marked afterwards, and burstGroup relies on that.
     */
    final int popConnected(final int atCol, final int atRow,
            final int newColor, final int popMode) {
        final int idx = this.cellIndex(atCol, atRow);
        int total = 1;
        int scanNum = idx;
        int lastNum = idx;
        if (this.cells[idx].color > -1) {
            return 0;
        }
        this.cells[idx].color = newColor;
        // Only popMode 0 is a real placement: it gets a blink interval and, outside mode 1, adds 5
        // to meterLevel. chooseColor's trial counts use popMode 1 and skip both.
        if (popMode == 0) {
            this.cells[idx].randomizeDuration();
            if (this.gameMode != 1) {
                this.meterLevel += 5;
            }
        }
        // Marks and links left by an earlier fill are cleared, so each fill starts from a clean
        // queue.
        for (int i = 0; i < 108; i++) {
            this.cells[i].marked = false;
            this.cells[i].link = -1;
        }
        this.cells[idx].marked = true;
        while (scanNum >= 0) {
            final int col = this.colOf(scanNum);
            final int row = this.rowOf(scanNum);
            this.computeNeighbors(col, row);
            for (int n = 0; n < 6; n++) {
                if (this.isValidNeighbor(n)) {
                    final int nidx = this.cellIndex(this.neighborRows[n],
                            this.neighborCols[n]);
                    if (!this.cells[nidx].marked) {
                        if (this.cells[nidx].color == newColor) {
                            total += 1;
                            this.cells[nidx].marked = true;
                            this.cells[lastNum].link = nidx;
                            lastNum = nidx;
                        }
                    }
                }
            }
            scanNum = this.cells[scanNum].link;
        }
        // popMode 1 counts only; the landing cell is emptied again, though the marks stay.
        if (popMode == 1) {
            this.cells[this.cellIndex(atCol, atRow)].color = -1;
        }
        return total;
    }

    /**
     * Marks every cell joined through occupied neighbours to an occupied top-row cell. Every
     * occupied cell left unmarked is cleared and handed to its Bubble to fall; the return value is
     * how many fell. This resets marked and link, so it must run after burstGroup has used
     * the marks left by popConnected.
     */
    public final int dropFloatingBlocks() {
        int dropped = 0;
        int scanNum = -1;
        int last = -1;
        for (int i = 0; i < 108; i++) {
            this.cells[i].marked = false;
            this.cells[i].link = -1;
        }
        // The queue is seeded with every occupied top-row cell, chained in index order.
        for (int i = 0; i < 12; i++) {
            if (this.cells[i].color >= 0) {
                if (scanNum < 0) {
                    scanNum = i;
                    last = i;
                } else {
                    this.cells[last].link = i;
                    last = i;
                }
                this.cells[i].marked = true;
            }
        }
        while (scanNum >= 0) {
            final int col = this.colOf(scanNum);
            final int row = this.rowOf(scanNum);
            this.computeNeighbors(col, row);
            for (int n = 0; n < 6; n++) {
                if (this.isValidNeighbor(n)) {
                    final int nidx = this.cellIndex(this.neighborRows[n],
                            this.neighborCols[n]);
                    if (!this.cells[nidx].marked) {
                        if (this.cells[nidx].color > -1) {
                            this.cells[nidx].marked = true;
                            this.cells[last].link = nidx;
                            last = nidx;
                        }
                    }
                }
            }
            scanNum = this.cells[scanNum].link;
        }
        for (int i = 0; i < 108; i++) {
            if (!this.cells[i].marked) {
                if (this.cells[i].color > -1) {
                    this.cells[i].anim.startAt(this.colOf(i), this.rowOf(i),
                            this.cells[i].color);
                    this.cells[i].falling = true;
                    this.cells[i].color = -1;
                    dropped += 1;
                }
            }
        }
        return dropped;
    }

    /**
     * Empties every occupied cell that popConnected left marked and tags it effect 11, so
     * paintCells plays the boom frames while flashing lasts.
     */
    final void burstGroup() {
        for (int i = 0; i < 108; i++) {
            if (this.cells[i].color > -1) {
                if (this.cells[i].marked) {
                    this.cells[i].effect = 11;
                    this.cells[i].color = -1;
                }
            }
        }
    }

    /**
     * Empties the six valid neighbours and the cell itself, whether or not they were occupied, and
     * sets no effect.
     */
    final void clearCell(final int col, final int row) {
        this.computeNeighbors(col, row);
        for (int n = 0; n < 6; n++) {
            if (this.isValidNeighbor(n)) {
                final int j = this.cellIndex(this.neighborRows[n],
                        this.neighborCols[n]);
                this.cells[j].color = -1;
            }
        }
        this.cells[this.cellIndex(col, row)].color = -1;
    }

    /**
     * Tries each colour 0 to 7 with a counting fill and keeps the first colour with the largest
     * group. Example: if colour 2 would join 4 pieces and colour 5 would join 4 too, colour 2 is
     * chosen.
     */
    final int chooseColor(final int atCol, final int atRow) {
        int favColor = 0;
        int favTotal = 0;
        for (int i = 0; i < 8; i++) {
            this.colorCounts[i] = this.popConnected(atCol, atRow, i, 1);
        }
        for (int col = 0; col < 8; col++) {
            if (favTotal < this.colorCounts[col]) {
                favTotal = this.colorCounts[col];
                favColor = col;
            }
        }
        // A best count of 1 means no neighbour shares any colour. The colour of the last valid
        // neighbour scanned is used instead; an empty neighbour or one of colour 10 leads to a
        // random colour from 0 to 5.
        if (favTotal == 1) {
            favColor = -1;
            this.computeNeighbors(atCol, atRow);
            for (int n = 0; n < 6; n++) {
                if (this.isValidNeighbor(n)) {
                    final int idx = this.cellIndex(this.neighborRows[n],
                            this.neighborCols[n]);
                    if ((favColor = this.cells[idx].color) == 10) {
                        favColor = -1;
                        break;
                    }
                }
            }
            if (favColor == -1) {
                favColor = this.randomInt(6);
            }
        }
        return favColor;
    }

    /**
     * Empties each occupied neighbour and tags it effect 9, which paintCells draws as face 9 until
     * state 7 clears the effects.
     */
    final void explodeBlocks(final int atCol, final int atRow) {
        this.computeNeighbors(atCol, atRow);
        for (int n = 0; n < 6; n++) {
            if (this.isValidNeighbor(n)) {
                final int idx = this.cellIndex(this.neighborRows[n],
                        this.neighborCols[n]);
                if (this.cells[idx].color > -1) {
                    this.cells[idx].color = -1;
                    this.cells[idx].effect = 9;
                }
            }
        }
    }

    /**
     * Rotates one row right by a cell, the last colour wrapping to the first. Example: colours A
     * to L become L, A to K. Shifted cells get new blink intervals.
     */
    final void shiftRowRight(final int row) {
        final int first = this.cellIndex(0, row);
        final int last = first + 11;
        final int tempColor = this.cells[last].color;
        for (int index = last; index > first; index--) {
            this.cells[index].color = this.cells[index - 1].color;
            this.cells[index].randomizeDuration();
        }
        this.cells[first].color = tempColor;
        this.needRedraw = true;
    }

    /**
     * Mirror of shiftRowRight: A to L become B to L, A.
     */
    final void shiftRowLeft(final int row) {
        final int first = this.cellIndex(0, row);
        final int last = first + 12 - 1;
        final int tempColor = this.cells[first].color;
        for (int index = first; index < last; index++) {
            this.cells[index].color = this.cells[index + 1].color;
            this.cells[index].randomizeDuration();
        }
        this.cells[last].color = tempColor;
        this.needRedraw = true;
    }

    /**
     * In mode 1, once per second while no piercing shot runs and the fire key was not just
     * pressed, one random row shifts right and another shifts left. If both picks are the same
     * row, the two shifts cancel.
     */
    final void rotateRows() {
        final long interval = 1000;
        if (!this.stopped) {
            if (this.gameMode == 1) {
                if (!this.piercingShot) {
                    if (this.fireReady) {
                        if (System.currentTimeMillis() - this.lastRotateTime >= interval) {
                            this.lastRotateTime = System.currentTimeMillis();
                            this.shiftRowRight(this.randomInt(9));
                            this.shiftRowLeft(this.randomInt(9));
                        }
                    }
                }
            }
        }
    }

    /**
     * Overwrites the shared neighbour arrays, so a caller that is walking them must not call this
     * midway.
     */
    final boolean hasNeighborBlock(final int col, final int row) {
        this.computeNeighbors(col, row);
        for (int n = 0; n < 6; n++) {
            if (this.isValidNeighbor(n)
                    && this.cells[this.cellIndex(this.neighborRows[n],
                            this.neighborCols[n])].color > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts columns 0..11 and rows 0..8.
     */
    final boolean isValidNeighbor(final int idx) {
        return this.neighborRows[idx] >= 0 && this.neighborRows[idx] < 12
                && this.neighborCols[idx] >= 0 && this.neighborCols[idx] < 9;
    }

    // Fills the six hex neighbours of (col, row); odd rows are shifted right by half a cell
    final void computeNeighbors(final int col, final int row) {
        // Example: even row (3, 2) gives (2, 1), (3, 1) above, (2, 3), (3, 3) below, and (2, 2),
        // (4, 2) beside. Odd row (3, 1) gives (3, 0), (4, 0), (3, 2), (4, 2), (2, 1), (4, 1).
        for (int i = 0; i < 2; i++) {
            final int tc = col + i + (row % 2 == 0 ? -1 : 0);

            this.neighborRows[i] = tc;
            this.neighborRows[i + 2] = tc;

            this.neighborCols[i] = row - 1;
            this.neighborCols[i + 2] = row + 1;
        }
        this.neighborRows[4] = col - 1;
        this.neighborRows[5] = col + 1;
        this.neighborCols[5] = this.neighborCols[4] = row;
    }

    /**
     * Repaints the whole static frame, wiping everything drawn before it; paint calls it only when
     * needRedraw is set.
     */
    public final void drawBackground(final Graphics graphics) {
        final int marginX = 5;
        final int marginY = 2;
        graphics.setColor(0x75b4bc);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0x0e172c);
        graphics.fillRect(marginX, marginY + 1, this.getWidth() - marginX * 2,
                this.getHeight() - marginY * 3);

        graphics.fillRect(0, 0, this.getWidth(), 18);

        graphics.setColor(0x75b4bc);
        graphics.drawLine(0, 100, 128, 100);

        graphics.setColor(0x75b4bc);
        graphics.drawLine(0, 18, 128, 18);
        graphics.drawLine(0, 18 + 1, 128, 18 + 1);

        graphics.setColor(0x000000);
        graphics.fillRect(5, 101, this.getWidth() - 10, this.getHeight() - 100 - 6);

        graphics.setColor(0xffff00);
        graphics.drawArc(56, 109, 14, 14, 0, 360);

        final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(smallFont);
        graphics.setColor(0x0fffffff);
        graphics.drawString(Snood2.menuLabel, 1 + 7, this.screenHeight
                - smallFont.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Redraws the ring around the launcher before filling the rectangle, so clearing a cell next
     * to it does not leave a gap in the ring.
     */
    public final void drawCellBackground(final Graphics graphics, final int cx,
            final int cy, final int cw, final int ch) {
        graphics.setColor(0xffff00);
        graphics.drawArc(56, 109, 14, 14, 0, 360);
        graphics.clipRect(cx, cy, cw, ch);
        graphics.setColor(0x0e172c);
        graphics.fillRect(cx, cy, cw, ch);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void drawCell(final Graphics graphics, final int sx,
            final int sy, final int sw, final int sh) {
        this.drawCellBackground(graphics, sx, sy, sw, sh);
    }

    /**
     * Same sprite selection as drawBubbleAt, but places the tile by grid cell through cellX and
     * rowY.
     */
    public final void drawBubble(final Graphics graphics, final int col,
            final int row, final int color, final boolean effectToggle) {
        int yOffset = 0;
        final int cellWidth = 9;
        final int cellHeight = cellWidth;
        if (effectToggle) {
            yOffset = -cellWidth;
        }
        final int xOffset = -color * cellWidth;
        final int gx = this.cellX(col, row);
        final int gy = this.rowY(row);

        graphics.clipRect(gx, gy, cellWidth, cellHeight);
        graphics.drawImage(this.facesImage, gx + xOffset, gy + yOffset,
                Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void drawBubbleAt(final Graphics graphics, final int gx,
            final int gy, final int color, final boolean effectToggle) {
        int yOffset = 0;
        final int cellWidth = 9;
        final int cellHeight = cellWidth;
        if (effectToggle) {
            yOffset = -cellWidth;
        }
        final int xOffset = -color * cellWidth;
        graphics.clipRect(gx, gy, cellWidth, cellHeight);
        graphics.drawImage(this.facesImage, gx + xOffset, gy + yOffset,
                Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Draws frame count of the boom strip, 9 pixels per frame, with a single row.
     */
    public final void drawBoom(final Graphics graphics, final int imX,
            final int imY, final int count) {
        final int cellWidth = 9;
        final int xOffset = -count * cellWidth;
        graphics.clipRect(imX, imY, cellWidth, cellWidth);
        graphics.drawImage(this.boomImage, imX + xOffset, imY, Graphics.TOP
                | Graphics.LEFT);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Advances the boom frame every 50 ms while flashing, ending the flash after two frames. It
     * then draws each cell's bubble and effect and drives the falling and rising pieces, recording
     * whether any are still moving.
     */
    public final void paintCells(final Graphics graphics) {
        this.bubblesRising = false;
        this.bubblesFalling = false;
        if (this.cells != null) {
            if (!this.stopped) {
                if (this.flashing) {
                    if (System.currentTimeMillis() - this.flashTime >= 50) {
                        this.frame += 1;
                        this.flashTime = System.currentTimeMillis();
                        if (this.frame >= 2) {
                            this.frame = 0;
                            this.flashing = false;
                        }
                    }
                }
            }
            // Falling pieces are cleared in a first pass, so the clearing cannot wipe bubbles
            // drawn later in the second pass.
            for (int i = 0; i < 108; i++) {
                if (this.cells[i].falling) {
                    this.cells[i].anim.drawCellAt(graphics);
                }
            }
            for (int i = 0; i < 108; i++) {
                final int col = this.colOf(i);
                final int row = this.rowOf(i);
                if (this.cells[i].color > -1) {
                    if (this.cells[i].tickToggle()) {
                        this.drawBubble(graphics, col, row, this.cells[i].color,
                                this.cells[i].toggle);
                    } else {
                        this.drawBubble(graphics, col, row, this.cells[i].color,
                                this.cells[i].toggle);
                    }
                }
                if (this.cells[i].effect == 9) {
                    this.drawBubble(graphics, col, row, this.cells[i].effect,
                            this.cells[i].toggle);
                } else if (this.cells[i].effect == 11) {
                    this.drawBoom(graphics, this.cellX(col, row),
                            this.rowY(row), this.frame);
                    // The boom tag is removed and its cell cleared on the first frame after the
                    // flash ends.
                    if (!this.flashing) {
                        this.cells[i].effect = -1;
                        this.drawCell(graphics, this.cellX(col, row),
                                this.rowY(row), 9, 9);
                    }
                }
                // A piece that has left the grid area gets its last spot cleared and stops
                // falling; otherwise bubblesFalling holds state 3 open.
                if (this.cells[i].falling) {
                    if (this.cells[i].anim.outOfBounds()) {
                        this.cells[i].anim.drawCellAt(graphics);
                        this.cells[i].falling = false;
                    } else {
                        this.bubblesFalling = true;
                        this.cells[i].anim.animateDown(graphics);
                    }
                }
                // A rising piece whose Bubble has landed counts down pendingDrops, never below
                // zero; bubblesRising holds state 4 until all have landed.
                if (this.cells[i].rising) {
                    if (!this.cells[i].anim.moving) {
                        this.pendingDrops -= 1;
                        if (this.pendingDrops <= 0) {
                            this.pendingDrops = 0;
                        }
                        this.cells[i].rising = false;
                        this.cells[i].anim.drawCellAt(graphics);
                    } else {
                        this.bubblesRising = true;
                        this.cells[i].anim.animateUp(graphics);
                    }
                }
            }
        }
    }

    /**
     * The clip keeps the fill within the 60-pixel frame; a meter of 65 still draws 60 pixels.
     */
    public final void drawProgressBar(final Graphics graphics) {
        final int rectW = 60;

        graphics.setColor(0x909090);
        graphics.clipRect(progressBarPos[0], progressBarPos[1], rectW, 3);
        graphics.drawRect(progressBarPos[0], progressBarPos[1], rectW - 1,
                2);
        graphics.setColor(0x00ff00);
        graphics.fillRect(progressBarPos[0], progressBarPos[1], this.meterLevel,
                3);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Tiles blockImage over the band from y 20 down to the current gridTop, 9 pixels per extra
     * row, clipped to x 6..122.
     */
    public final void drawExtraRows(final Graphics graphics) {
        final int gridW = 122;
        if (this.extraRows > 0) {
            final int gw = gridW - 6;
            final int gh = this.extraRows * 9;
            graphics.clipRect(6, 20, gw, gh);

            for (int i = 0; i < this.extraRows; i++) {
                for (int j = 0; j < gridW; j += 9) {
                    graphics.drawImage(this.blockImage, j, i * 9 + 20,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    /**
     * Each frame runs the pause and incoming-bubble checks, row rotation, the optional background
     * redraw, the shooter, and one step of the round state, and then, when visible, draws the
     * cells, meter, effects and labels.
     */
    public final void paint(final Graphics graphics) {
        if (!this.hidden) {
            graphics.setColor(0x75b4bc);
            graphics.drawLine(0, 100, 128, 100);
            final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(smallFont);
            graphics.setColor(0xffffff);
            graphics.drawString(Snood2.menuLabel, 1 + 7, this.screenHeight
                    - smallFont.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
        }
        // A hidden canvas, set by key -6 or a remote pause, opens the pause or notice menu.
        if (this.hidden) {
            this.requestPause();
        }
        // Mode 2 checks idle time on every frame, and incoming bubbles interrupt only a round that
        // is ready to fire.
        if (this.gameMode == 2) {
            this.checkIdleTimeout();
            if (this.pendingDrops > 0) {
                if (this.state == 1) {
                    this.paused = true;
                    this.state = 4;
                }
            }
        }
        // In mode 2, incoming bubbles hold the game in state 4 until pendingDrops is 0.
        // bubblesRising comes from the previous frame's paintCells, which runs after this logic.
        if (this.state == 4 && !this.bubblesRising) {
            if (this.pendingDrops == 0 && !this.checkRoundEnd()) {
                this.state = 6;
            } else if (this.pendingDrops > 0 && !this.checkRoundEnd()) {
                this.spawnGarbage();
            }
        }
        // Rotation and the redraw happen before the shooter draws, so the aim rings and cannon
        // appear on a fresh background.
        this.rotateRows();
        if (this.needRedraw) {
            this.drawBackground(graphics);
            this.needRedraw = false;
        }
        this.shooter.paintShooter(graphics);
        // A normal shot flies until stepFlight reports a landing, then is settled; state 3 follows
        // unless the round ended. A piercing shot moves to state 7 instead.
        if (this.state == 2) {
            if (!this.piercingShot) {
                if (!this.shooter.stepFlight()) {
                    this.shooter.settleShot();
                    if (!this.checkRoundEnd()) {
                        this.state = 3;
                    }
                }
            } else if (this.piercingShot) {
                this.state = 7;
            }
            this.shooter.drawPrev(graphics);
            this.shooter.drawFace(graphics, true);
        } else if (this.state == 7) {
            if (this.shooter.advance()) {
                this.shooter.settleShot();
            } else if (!this.shooter.advance()) {
                for (int i = 0; i < 108; i++) {
                    if (this.cells[i].effect != -1) {
                        this.cells[i].effect = -1;
                    }
                }
                if (!this.checkRoundEnd()) {
                    this.piercingShot = false;
                    this.state = 3;
                    this.needRedraw = true;
                }
            }

            this.shooter.drawPrev(graphics);
            this.shooter.drawFace(graphics, true);
        } else if (this.state == 3) {
            if (this.animationIdle) {
                if (!this.bubblesFalling) {
                    this.state = 6;
                }
            }
        } else if (this.state == 6) {
            this.paused = false;
            this.state = 1;
        } else if (this.state == 8) {
            this.needRedraw = true;
            if (System.currentTimeMillis() - this.stateStart >= 1000) {
                this.stopped = true;
                this.endRound();
            }
        } else if (this.state == 9) {
            if (System.currentTimeMillis() - this.stateStart >= 1000) {
                this.stopped = true;
                midlet.startWaitTimer();
                System.out.println("display nego screen");
            }
        }
        // Re-enables fire-readiness each visible frame; rotateRows reads it on the next frame.
        if (!this.hidden) {
            this.fireReady = true;
            this.paintCells(graphics);
            this.drawProgressBar(graphics);
            this.drawExtraRows(graphics);
            this.popAnimator.animateExplosion(graphics);

            this.popAnimator.animateFlash(graphics);
            this.drawScore(graphics);
            this.drawLevelLabel(graphics);

        }

    }

    /**
     * The black box is filled first so a shorter score does not leave old digits behind.
     */
    public final void drawScore(final Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(83, 103, 40, 10);
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        graphics.drawString("" + this.score, 83, 103,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uses the snapshot values taken by startGame, adds 1 for display, and restores the medium
     * font afterwards.
     */
    public final void drawLevelLabel(final Graphics graphics) {
        graphics.setColor(0xffffff);
        final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(smallFont);
        String str = "";
        if (this.gameMode == 0 && this.playType == 2) {
            str = Snood2.stageLabel + " " + (this.shownModeZeroStage + 1);
            graphics.drawString(str, this.getWidth()
                    - smallFont.stringWidth(str) - 1, 7, Graphics.TOP
                    | Graphics.LEFT);
        } else if (this.gameMode == 1 && this.playType == 2) {
            str = Snood2.stageLabel + " " + (this.shownModeOneStage + 1);
            graphics.drawString(str, this.getWidth()
                    - smallFont.stringWidth(str) - 1, 7, Graphics.TOP
                    | Graphics.LEFT);
        } else if (this.playType == 1) {
            str = Snood2.levelLabel + " " + (this.shownLevel + 1);
            graphics.drawString(str, this.getWidth()
                    - smallFont.stringWidth(str) - 1, 7, Graphics.TOP
                    | Graphics.LEFT);
        }
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));
    }

    public final int getScore() {
        return this.score;
    }

    public final int getShotCount() {
        return this.shotCount;
    }

    /**
     * 10 points per shot fired.
     */
    public final int getShotPoints() {
        return this.shotCount * 10;
    }

    /**
     * Mode 2 first shows the pause menu and switches the lobby state. A win adds 1000 plus 2000
     * minus 10 per shot: 30 shots give 1000 + 1700. Outcomes 0 and -1 both take the loss branch.
     */
    public final void endRound() {
        if (this.gameMode == 2) {
            midlet.showPauseMenu();
            midlet.switchLobbyState();
        }
        if (this.outcome == 1) {
            this.score += 1000;
            this.score += 2000 - this.shotCount * 10;

            if (this.gameMode == 0) {
                if (this.playType == 2) {

                    midlet.showMenuScreen(15);
                } else {

                    midlet.showMenuScreen(9);
                }

            } else if (this.gameMode == 1) {
                if (this.playType == 2) {

                    midlet.showMenuScreen(18);
                } else {

                    midlet.showMenuScreen(9);
                }

            } else {
                System.out.println("set to vic");
                midlet.showMenuScreen(9);
            }
        } else {

            if (this.gameMode == 0) {
                if (this.playType == 2) {

                    midlet.showMenuScreen(16);
                } else {

                    midlet.showMenuScreen(10);
                }
            } else if (this.gameMode == 1) {
                if (this.playType == 2) {

                    midlet.showMenuScreen(19);
                } else {

                    midlet.showMenuScreen(10);
                }
            } else {

                midlet.showMenuScreen(10);
            }
        }
    }

    /**
     * Collects each distinct colour on the board, skipping empty cells and colour 10, into ring.
     * Example: a board holding colours 2 and 5 gives total 2, and the special case adds 9, 8 and
     * 7, so each of the five values has a one-in-five chance.
     */
    public final int pickNextBubble() {
        final int oddsRange = 11;
        final int specialOdds = 3;
        int total = 0;
        final int[] ring = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        for (int i = 0; i < 108; i++) {
            final int col = this.cells[i].color;
            if (col >= 0) {
                if (col != 10) {
                    for (int r = 0; r < ring.length; r++) {
                        if (col != ring[r]) {
                            if (ring[r] == -1) {
                                ring[r] = col;
                                total += 1;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        // Outside remote play, special bubbles are sometimes added to the choice
        if (this.randomInt(oddsRange) < specialOdds && this.gameMode != 2) {
            ring[total++] = 9;
            ring[total++] = 8;
            ring[total++] = 7;
            return ring[this.randomInt(total)];
        }
        return ring[this.randomInt(total)];
    }

    /**
     * Returns 0 to bound - 1.
     */
    public final int randomInt(final int bound) {
        return Math.abs(GameCanvas.random.nextInt()) % bound;
    }

    /**
     * Even rows start at x 7 and odd rows at x 11, 9 pixels per column. Example: column 3 is at x
     * 34 on an even row and x 38 on an odd row.
     */
    final int cellX(final int col, final int row) {
        final int cellWidth = 9;
        if (row % 2 == 0) {
            return cellWidth - 2 + cellWidth * col;
        }
        return cellWidth + 2 + cellWidth * col;
    }

    /**
     * Inverse of cellX, truncating: on an odd row, x 38 to 46 map to column 3.
     */
    final int columnFromX(final int x, final int row) {
        final int cellWidth = 9;
        if (row % 2 == 0) {
            return (x - 7) / cellWidth;
        }
        return (x - 11) / cellWidth;
    }

    final int rowY(final int row) {
        return this.gridTop + row * 9;
    }

    /**
     * Inverse of rowY: with gridTop 20, y 47 to 55 map to row 3.
     */
    final int rowFromY(final int y) {
        return (y - this.gridTop) / 9;
    }

    final int rowOf(final int i) {
        return i / 12;
    }

    final int colOf(final int i) {
        // Equivalent to i % 12.
        return i - i / 12 * 12;
    }

    final int cellIndex(final int col, final int row) {
        return row * 12 + col;
    }

    /**
     * Repaints with a 1 ms pause until stopped, then clears thread so showNotify can start a new
     * one.
     */
    public final void run() {
        final int sleepTime = 1;
        while (!this.stopped) {
            this.repaint();
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
        }
        this.thread = null;
    }

    /**
     * In mode 2 the peer is sent 1003 and the lobby takes over; otherwise the main menu is shown.
     */
    public final void quitGame() {
        this.stopped = true;
        if (this.gameMode == 2) {
            this.resetScore();
            midlet.sendCode(1003);
            midlet.lobby.suspend();
            midlet.lobby.changeState(19);
        } else {
            this.resetScore();
            System.gc();
            midlet.showMainMenu();
        }
    }

    /**
     * Handles 1003 locally, which sets game over, state 9 and outcome 1 and ends the round, then
     * sends 1002 to the peer.
     */
    public final void restartGame() {
        midlet.lobby.suspend();
        this.handleCommand(1003);
        midlet.sendCode(1002);
    }

    /**
     * Stops the loop and marks the canvas hidden. In mode 2, while the round runs and no remote
     * pause is active, a thread polls the clock and sends 1007 once 3 seconds have passed.
     */
    public final void hideNotify() {
        this.stopped = true;
        this.hidden = true;

        if (this.gameMode == 2) {
            if (!this.remotePaused) {
                if (this.outcome == -1) {
                    this.hideTime = System.currentTimeMillis();
                    this.hideTimedOut = false;
                    new Thread() {

                        public final void run() {
                            while (!hideTimedOut) {
                                if (System.currentTimeMillis()
                                        - hideTime >= 3000) {
                                    hideTimedOut = true;
                                    GameCanvas.midlet.sendCode(1007);
                                }
                            }
                        }

                    }.start();
                }
            }
        }
    }

    /**
     * During a remote pause in mode 2 the notice menu is shown instead of the pause menu.
     */
    public final void requestPause() {
        if (this.gameMode == 2) {
            if (this.remotePaused) {
                midlet.showNoticeMenu();
                return;
            }
        }
        midlet.showPauseMenu();
    }

    /**
     * Restarts the loop only for an unfinished round, since outcome stays -1 until a result. In
     * mode 2, unless paused remotely, a thread polls the clock and sends 1009 after 3 seconds;
     * remotePaused is then cleared.
     */
    public final void showNotify() {
        if (this.stopped) {
            if (this.outcome == -1) {
                this.stopped = false;
                if (this.thread == null) {
                    this.thread = new Thread(this);

                    this.needRedraw = true;
                    this.thread.start();
                }
                this.needRedraw = true;

                this.showTime = System.currentTimeMillis();
                this.showTimedOut = false;
                if (this.gameMode == 2) {
                    if (!this.remotePaused) {
                        new Thread() {

                            public final void run() {
                                while (!showTimedOut) {
                                    if (System.currentTimeMillis()
                                            - showTime >= 3000) {
                                        showTimedOut = true;
                                        GameCanvas.midlet.sendCode(1009);
                                    }
                                }
                            }

                        }.start();
                    }
                }
                this.remotePaused = false;
            }
        }
    }

    /**
     * Called when the peer sends 1009, so the canvas is shown again and drawing resumes.
     */
    public final void resumeSession() {
        midlet.setScreen(this);

        this.remotePaused = false;
        this.hidden = false;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    /**
     * Drops up to four incoming bubbles per call while attackCount lasts, one in each column band
     * 0-2, 4-5, 7-8 and 10. Each one targets the cell below the lowest occupied cell of its
     * column, or row 0 in an empty column, and rises there from row 8 through its Bubble. rising
     * stays set until it lands; paintCells then decrements pendingDrops.
     */
    public final void spawnGarbage() {
        int bubbleColor = 0;
        int emptyCellRow = 0;
        final int[] spawnCols = new int[4];

        spawnCols[0] = this.randomInt(3);
        spawnCols[1] = 4 + this.randomInt(2);
        spawnCols[2] = 7 + this.randomInt(2);
        spawnCols[3] = 10 + this.randomInt(1);

        for (int n = 0; n < 4 && this.attackCount > 0; n++) {
            // Scans the column from row 8 upward; the first occupied cell puts the target just
            // below it. A column with no occupied cell reaches row 0, where the branch sets the
            // target to 0.
            for (int cellRow = 8; cellRow > -1; cellRow--) {
                if (this.cells[this.cellIndex(spawnCols[n], cellRow)].color > -1) {
                    emptyCellRow = cellRow + 1;
                    break;
                } else if (this.cells[this.cellIndex(spawnCols[n], 0)].color < 0) {
                    if (cellRow == 0) {
                        emptyCellRow = 0;
                    }
                }
            }
            bubbleColor = this.randomInt(7);
            this.cells[this.cellIndex(spawnCols[n], emptyCellRow)].anim
                    .startDrop(spawnCols[n], emptyCellRow, bubbleColor);
            this.cells[this.cellIndex(spawnCols[n], emptyCellRow)].rising = true;
            this.attackCount--;
        }
    }

    // Codes below 1000 are bubbles to add to the board; higher codes are session
    // messages selected by their last digit
    public final void handleCommand(final int code) {
        final int timeMul = 10;
        final int losePoint = 1000 + 0;
        final int winPoint = 1000 + 1;
        final int youLosePoint = 1000 + 2;
        final int youWinPoint = 1000 + 3;
        final int pingPoint = 1000 + 4;
        final int pongPoint = 1000 + 5;
        final int pausedPoint = 1000 + 7;
        final int forfeitPoint = 1000 + 8;
        final int resumedPoint = 1000 + 9;

        int i = 0;
        System.out.println(code);
        // Codes below 1000 add to both counters; paint turns them into rising pieces when the
        // round is next ready to fire.
        if (code < 1000) {

            this.pendingDrops += code;
            this.attackCount += code;
            return;
        }
        // Any code other than ping, pong, pause or resume ends the game and moves to state 9, even
        // before its branch runs.
        if (code != pingPoint && code != pongPoint
                && code != pausedPoint && code != resumedPoint) {
            this.gameOver = true;
            this.state = 9;
        }
        // Only the last digit selects the message, so result codes carrying an elapsed time, such
        // as 451001, land on the same cases as 1001.
        i = code % 10 + 1000;
        System.out.println(i);
        switch (i) {
            // The peer lost. If this side also lost, the times are compared: a peer time of at
            // least ours sends 1002 and gives outcome 1, otherwise 1003 and outcome 0. If this
            // side is still playing or has won, 1002 is sent and outcome becomes 1.
            case losePoint:
                if (this.outcome != -1 && this.outcome != 1) {
                    if (this.outcome == 0) {
                        if ((code - losePoint) / timeMul >= this.elapsed) {
                            midlet.sendCode(youLosePoint);

                            this.outcome = 1;
                            this.endRound();
                        } else {
                            midlet.sendCode(youWinPoint);

                            this.outcome = 0;
                            this.endRound();
                        }
                    }
                } else {
                    System.out
                            .println("*****************Confirm opponent has lost");
                    midlet.sendCode(youLosePoint);

                    this.outcome = 1;
                    this.endRound();
                }
                break;
            // The peer cleared its board. If this side also won, the times are compared as in the
            // loss case; if it is still playing or has lost, 1003 is sent and outcome becomes 0.
            case winPoint:
                if (this.outcome != -1 && this.outcome != 0) {
                    if (this.outcome == 1) {
                        if ((code - losePoint) / timeMul >= this.elapsed) {
                            midlet.sendCode(youLosePoint);

                            this.outcome = 1;
                            this.endRound();
                        } else {
                            midlet.sendCode(youWinPoint);

                            this.outcome = 0;
                            this.endRound();
                        }
                    }
                } else {
                    midlet.sendCode(youWinPoint);

                    this.outcome = 0;
                    this.endRound();
                }
                break;
            case youLosePoint:
                this.outcome = 0;
                this.endRound();

                break;
            case youWinPoint:
                this.outcome = 1;
                this.endRound();

                break;

            // Answers a ping with 1005; a received 1005 re-arms the idle check.
            case pingPoint:
                midlet.sendCode(pongPoint);

                break;
            case pongPoint:
                this.timerArmed = true;

                break;
            // The peer paused: the canvas is hidden and the notice menu shown until 1009 arrives.
            case pausedPoint:
                this.remotePaused = true;
                this.hidden = true;
                this.requestPause();

                break;
            case forfeitPoint:
                this.gameOver = true;
                this.stopped = true;
                this.outcome = 0;
                this.endRound();

                break;
            case resumedPoint:
                this.resumeSession();

                break;
            default:
                break;
        }

    }

    /**
     * Key -6 only hides the canvas, and paint then opens the pause menu. LEFT and RIGHT start
     * turning and stamp keyTime for the speed ramp. 5 fires only in state 1, unpaused, with no
     * incoming bubbles pending: it loads the current bubble and advances the queue.
     */
    public final void keyPressed(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        if (keyCode == -6) {
            this.hidden = true;
            return;
        } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            this.keyTime = System.currentTimeMillis();

            this.shooter.turnDir = 1;
            this.shooter.turnStep = 1;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            this.keyTime = System.currentTimeMillis();

            this.shooter.turnDir = -1;
            this.shooter.turnStep = -1;
        } else if (keyCode == Canvas.KEY_NUM5) {
            this.fireReady = false;
            if (!this.paused) {
                if (this.pendingDrops == 0) {
                    if (this.state == 1) {
                        this.state = 2;
                        this.shotCount += 1;

                        this.shooter.prepare(this.currentBubble);

                        // Face 9 makes the shot a piercing one, which paint routes through state
                        // 7.
                        if (this.currentBubble == 9) {
                            this.piercingShot = true;
                        }
                        this.currentBubble = this.nextBubble;
                        this.nextBubble = this.pickNextBubble();
                    }
                }
            }
        }

    }

    /**
     * Stops continuous turning; turnStep stays set, so drawTarget keeps nudging the aim until the
     * predicted cell changes.
     */
    public final void keyReleased(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT
                || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6) {
            this.shooter.turnDir = 0;

        }
    }

}
