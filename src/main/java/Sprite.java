/**
 * Moves one sprite per update call toward the player held by the shared canvas, steering through a
 * 16-step heading that turns only once a turn accumulator passes one. Bits of type add steering
 * away from nearby enemies, an extra half move, or slowing on some animation frames. The final
 * step is checked against an ellipse, and each outward component is undone.
 */
public class Sprite {
    GameCanvas canvas;
    
    int x = 200;
    int y = 70;
    /**
     * Per-update step, reloaded from the tables by heading on each call and then possibly shrunk
     * toward zero.
     */
    int dx;
    int dy;
    
    int direction;    
    int heading;
    int turnRate;
    /**
     * Bit flags: 1 avoids other enemies, 2 and 4 slow the step when animFlip is zero or non-zero,
     * and 8 adds an extra move.
     */
    int type;
    
        
    byte[] cosTable  = { -3, -4, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1, 0, -1, -2 };
    byte[] sinTable  = { -1, 0, 1, 2, 3, 4, 3, 2, 1, 0, -1, -2, -3, -4, -3, -2 };

    Sprite(GameCanvas canvas) {
        this.canvas = canvas;
    }
     
    void update() {
        int dX = (canvas.playerX + 8) - x - 16;
        int dY = (canvas.playerY + 10) - y - 16;

        // Whichever axis separates the sprite from the player more picks one of the headings 0, 4,
        // 8 or 12.
        int targetHeading = 0;

        if (Math.abs(dX) > Math.abs(dY)) {
            if (dX > 0) {
                targetHeading = 8;
            } else {
                targetHeading = 0;
            }
        } else {
            if (dY > 0) {
                targetHeading = 4;
            } else {
                targetHeading = 12;
            }
        }
        
        // Nudge the accumulator the shorter way round the 16 steps; for example heading 2 and
        // target 12 compare 10 with 16 - 12 + 2 = 6, so it counts down through 1, 0, 15.
        if (targetHeading > heading) {
            if (targetHeading - heading < 16 - targetHeading + heading) {
                turnRate++;
            } else {
                turnRate--;
            }
        } else if (targetHeading < heading) {
            if (heading - targetHeading < 16 - heading + targetHeading) {
                turnRate--;
            } else {
                turnRate++;
            }
        }

        // Turn one step only after the turn rate has built up past one
        if (turnRate > 1) {
            heading++;
            turnRate = 0;
        }
        if (turnRate < -1) {
            heading--;
            turnRate = 0;
        }

        if ((type & 1) != 0) {
            // Only other enemies within 26 pixels (13*13*4 is 26 squared) whose predicted
            // positions draw closer are considered.
            for (int index = 0; index < canvas.enemyCount; index++) {
                if (canvas.enemies[index] != this) {
                    int ox = x - canvas.enemies[index].x;
                    int oy = y - canvas.enemies[index].y;
                    int oDistSqr = ox * ox + oy * oy;

                    if (oDistSqr < 13 * 13 * 4) {
                        int predX = (x + dx - canvas.enemies[index].x - canvas.enemies[index].dx);
                        int predY = (y + dy - canvas.enemies[index].y - canvas.enemies[index].dy);

                        int predDistSqr = predX * predX + predY * predY;

                        if (predDistSqr < oDistSqr) {
                            // The ternaries keep the neighbouring index within 0 to 15, even while
                            // heading is briefly 16 or -1 from the step above.
                            int rx = (x + cosTable[heading >= 15 ? 0 : heading + 1]) - canvas.enemies[index].x - canvas.enemies[index].dx;
                            int ry = (y + sinTable[heading >= 15 ? 0 : heading + 1]) - canvas.enemies[index].y - canvas.enemies[index].dy;

                            int rightDistSqr = rx * rx + ry * ry;


                            int lx = (x + cosTable[heading <= 0 ? 15 : heading - 1]) - canvas.enemies[index].x - canvas.enemies[index].dx;
                            int ly = (y + sinTable[heading <= 0 ? 15 : heading - 1]) - canvas.enemies[index].y - canvas.enemies[index].dy;

                            int leftDistSqr = lx * lx + ly * ly;

                            // Push by two toward the neighbouring heading that ends farther from
                            // the other enemy; this acts at the next call's turn check.
                            if (rightDistSqr > leftDistSqr) {
                                turnRate += 2;
                            } else if (rightDistSqr < leftDistSqr) {
                                turnRate -= 2;
                            }
                        }

                    }
                }
            }
        }

        if (heading < 0) {
            heading = 15;
        } else if (heading > 15) {
            heading = 0;
        }        

        direction = heading >> 1;

        dx = cosTable[heading];
        dy = sinTable[heading];

                        
        // Adds the step shrunk by one and halved, so dx 4 adds 3 >> 1 = 1.
        if ((type & 8) != 0) {
            int movedx = dx;
            int movedy = dy;
            if (movedx > 0) movedx--;
            if (movedx < 0) movedx++;
            if (movedy > 0) movedy--;
            if (movedy < 0) movedy++;
            x += movedx >> 1;
            y += movedy >> 1;
            
            
        }

        
        // Animation movement
        if ((type & 2) != 0 && canvas.animFlip == 0) {
            // The shrink lasts only for this update, since the step is reloaded next call.
            if (dx > 0) { dx--; }
            if (dx < 0) { dx++; }
            if (dy > 0) { dy--; }
            if (dy < 0) { dy++; }
        }

        if ((type & 4) != 0 && canvas.animFlip != 0) {
            if (dx > 0) { dx--; }
            if (dx < 0) { dx++; }
            if (dy > 0) { dy--; }
            if (dy < 0) { dy++; }
        }

        x += dx;
        y += dy;
              
        // Keep the sprite inside the elliptical arena by undoing steps that lead outward
        int dist = (x + 16 - 191) * (x + 16 - 191) + (y + 16 - 131) * (y + 16 - 131) * 4;
        // Each axis is tested on its own, so the component that does not lead outward is kept.
        if (dist > 27375) {
            int distX = (x + 16 - dx - 191) * (x + 16 - dx - 191) + (y + 16 - 131) * (y + 16 - 131) * 4;
            
            if (dist > distX) {
                x -= dx;
            }
            
            int distY = (x + 16 - 191) * (x + 16 - 191) + (y + 16 - dy - 131) * (y + 16 - dy - 131) * 4;
            if (dist > distY) {
                y -= dy;
            }
        }
    }
 
}
