/*
 * Runs one placed level object per instance, with every per-object value kept in the int array
 * state, whose slot 0 picks the behaviour. Types 6 and 9 are collected on contact; 10, 11, 13 and
 * 14 react to the player touching them; 15 and 21 follow a flag in their spawn's field 6; 23
 * explodes on contact; 24 and 25 walk, shoot and raise an alarm. configure fills the slots from
 * spawn arguments and converts tiles to pixels, update runs each tick without drawing, and paint
 * draws. Soldiers step through a sequence of frame-set indices: advanceFrame picks the next entry,
 * playAnimation loads its frames and sets its tick count in slot 35, and slot 31 is a lock during
 * which no new animation starts.
 */
import javax.microedition.lcdui.Graphics;

public final class WorldObject extends SceneNode {
  /**
   * Frame order handed to GameLoop.explode for every explosion this object starts.
   */
  private int[] explosionFrames = new int[] {
    0, 1, 2
  };
  /**
   * Frame sets indexed by the entries of sequence; playAnimation shows set n for entry n, and
   * configure rebuilds set 3 for soldiers.
   */
  private int[][] animFrames = new int[][] {
    new int[] {
      2
    }, new int[] {
      2, 3
    }, new int[] {
      4, 4, 4, 4, 4, 4
    }, new int[] {
      0, 1
    }, new int[] {
      0
    }, new int[] {
      5
    }
  };
  /**
   * Frames for type 21 while its flag in slot 22 is 0; the one-frame set below is used once it is
   * 1.
   */
  private int[] barrierOnFrames = new int[] {
    1, 2
  };
  private int[] barrierOffFrames = new int[] {
    0
  };
  /**
   * Type 13 shows the single frame once used, and cycles both frames while slot 22 is still 0.
   */
  private int[] terminalUsedFrames = new int[] {
    1
  };
  private int[] terminalIdleFrames = new int[] {
    0, 1
  };
  protected Sprite sprite;
  private Sprite playerSprite;
  private Sprite explosion;
  private PlayLevel player;
  private int[] sequence;
  /**
   * Slot 0 is the type, 1 the id passed to GameLoop's spawn calls, 2 and 3 the world x and bottom
   * y in pixels, 23 health, and 27 is 1 while the object is active.
   */
  protected int[] state = new int[44];

  public final void configure(int[] argValues) {
    resetState();
    // j walks the argument list; argValues[0] is read as the mask index and, when bit 0 is set,
    // also copied to slot 0. For mask 0b1011 the first three arguments land in slots 0, 1 and 3.
    int j = 0;

    // copy the arguments into the state slots flagged in the type's mask
    for(int slot = 0; slot < 27; ++slot)
      if ((GameLoop.slotMasks[argValues[0]] & 1L << slot) != 0L)
        this.state[slot] = argValues[j++];

    // Turns a tile column into the pixel centre of that tile, e.g. column 3 gives (7 * 16) / 2 =
    // 56; soldiers convert slot 2 themselves below.
    if (this.state[0] != 24 && this.state[0] != 25)
      this.state[2] = (this.state[2] * 2 + 1) * 16 / 2;

    // Row r becomes r * 16 - 1, the last pixel row above that tile row, e.g. row 5 gives 79; with
    // the bottom anchor set in loadSprite the sprite stands on that line.
    this.state[3] = this.state[3] * 16 - 1;
    switch (this.state[0]) {
      case 6:
        this.loadSprite("/pickups.spr");
        sprite.setFrame(1);
        break;
      case 9:
        this.loadSprite("/pickups.spr");
        sprite.setFrame(0);
        break;
      case 10:
        this.loadSprite("/scientist.spr");
        break;
      case 11:
        // Slots 4 and 13 are pixel offsets added after the tile conversion.
        this.state[2] += this.state[4];
        this.state[3] += this.state[13];
        this.loadSprite("/placesign.spr");
        sprite.setFrame(this.state[22] == 1 ? 1 : 0);
        break;
      case 13:
        this.loadSprite("/terminal.spr");
        sprite.setSequence(this.state[22] == 1 ? this.terminalUsedFrames : this.terminalIdleFrames);
        break;
      case 14:
        this.loadSprite("/generator.spr");
        sprite.setFrame(this.state[22] == 1 ? 1 : 0);
        break;
      case 15:
        this.loadSprite("/tuer.spr");
        sprite.setFrame(this.state[22] == 1 ? 1 : 0);
        this.state[2] += this.state[4];
        this.state[3] += this.state[13];
        break;
      case 21:
        this.loadSprite("/enemy_lichtschranke.spr");
        this.state[2] += this.state[4];
        this.state[3] += this.state[13];
        sprite.setSequence(this.state[22] == 1 ? this.barrierOffFrames : this.barrierOnFrames);
        break;
      case 23:
        this.loadSprite("/mine.spr");
        this.state[23] = 1;
        break;
      case 24:
      case 25: {
        // An offset above 16 snaps to the tile centre, otherwise it is added to the tile's left
        // edge, e.g. column 2 with offset 5 gives 37.
        this.state[2] = this.state[4] > 16 ? (this.state[2] * 2 + 1) * 16 / 2 : this.state[2] * 16 + this.state[4];
        this.state[7] = 2;
        // Direction codes 4 and 5 become facing +1 and -1; other values are kept as given.
        switch (this.state[9]) {
          case 4:
            this.state[9] = 1;
            break;
          case 5:
            this.state[9] = -1;
            break;
          default:
            break;
        }

        // Walking speed is 2 pixels per tick, signed by facing; slot 34 keeps the signed speed so
        // walking can restore slot 7 after shooting or standing set it to 0.
        this.state[7] = this.state[34] = this.state[9] == 1 ? this.state[7] : -this.state[7];
        this.state[33] = 80;
        this.state[21] = this.state[26] = GameLoop.shotInterval;
        this.state[23] = GameLoop.soldierHealth;
        // Frame set 3 gets shotInterval + 1 entries with the old second frame at index 1 and frame
        // 0 elsewhere, e.g. interval 3 gives {0, 1, 0, 0}; update fires whenever frame 1 shows, so
        // this spaces the shots.
        int secondFrame = this.animFrames[3][1];
        this.animFrames[3] = new int[this.state[21] + 1];

        for(int index = 0; index < this.animFrames[3].length; ++index)
          this.animFrames[3][index] = index == 1 ? secondFrame : this.animFrames[4][0];

        // Patrol bounds in slots 5 and 6 become tile-centre pixels like slot 2.
        this.state[5] = (this.state[5] * 2 + 1) * 16 / 2;
        this.state[6] = (this.state[6] * 2 + 1) * 16 / 2;
        // Ticks to walk at 2 pixels per tick, rounded up: slots 35 and 36 to reach the bound
        // ahead, slot 37 for the whole patrol. At x 40 facing right with bounds 24 and 88 this
        // gives 24 ticks ahead and 32 for the span.
        int distance = this.state[9] == 1 ? this.state[6] - this.state[2] : this.state[2] - this.state[5];
        int span;
        if ((span = this.state[6] - this.state[5]) != 0) {
          this.state[35] = this.state[36] = (distance + 2 - 1) / 2;
          this.state[37] = (span + 2 - 1) / 2;
        } else {
          // Equal bounds mean a soldier that stands still: slot 8 supplies the tick count for
          // every walk phase, speed is 0 and slot 38 is set.
          int steps = this.state[8];
          this.state[37] = steps;
          this.state[36] = steps;
          this.state[35] = steps;
          this.state[34] = 0;
          this.state[7] = 0;
          this.state[38] = 1;
        }

        this.loadSprite("/enemy_soldier.spr");
        // Slot 12 is the starting animation id; ids of 100 and above set slot 30 so the first walk
        // phase resumes its saved count, and id 106 starts raised, with the same lock and bit 0 of
        // slot 39 that update sets for an alarm.
        this.setAnimation(this.state[12]);
        if (this.state[12] >= 100)
          this.state[30] = 1;

        if (this.state[12] == 106) {
          this.computeFrameTotal();
          this.state[31] += 33;
          this.state[39] |= 1;
        }
        break;
      }
      default:
        break;
    }

    // The current scene must be a PlayLevel or the cast throws; its player sprite is kept for the
    // collision tests in update.
    this.player = (PlayLevel)GameLoop.getScene();
    this.playerSprite = this.player.playerSprite;
  }

  /**
   * Minus one marks an unused countdown or no current animation; slot 27 starts at 1, so every
   * object begins active.
   */
  private void resetState() {
    this.explosion = null;
    this.state[27] = 1;
    this.state[39] = 0;
    this.state[23] = 0;
    this.state[31] = 0;
    this.state[42] = -1;
    this.state[41] = -1;
    this.state[40] = -1;
    this.state[12] = -1;
    this.state[28] = -1;
    this.state[32] = -1;
    this.state[43] = 0;
    this.state[38] = 0;
    this.state[30] = 0;
  }

  /**
   * Anchoring at bottom centre makes slots 2 and 3 the sprite's bottom-centre pixel, the point
   * every setPosition call in this class uses.
   */
  private void loadSprite(String path) {
    this.sprite = new Sprite(path);
    this.sprite.setAnchor(this.sprite.getWidth() / 2, this.sprite.getHeight() - 1);
  }

  /**
   * Replaces the list of frame-set indices stepped by advanceFrame. For ids 3, 4 and 106 the first
   * switch (slot 30 is 0) saves the walk ticks left in slot 35 into 36 so walking can resume
   * there, and setting slot 29 to the last index makes the next advanceFrame wrap to entry 0.
   */
  private void setAnimation(int anim) {
    switch (anim) {
      case 3:
      case 4:
        this.sequence = new int[] {
          anim
        };
        if (this.state[30] == 0) {
          this.state[36] = this.state[35];
          this.state[35] = 0;
          this.state[29] = this.sequence.length - 1;
          this.state[30] = 1;
        } else if (this.state[12] != anim)
          this.state[35] = 0;
        break;
      case 5:
        this.sequence = new int[] {
          5
        };
        this.state[35] = 0;
        this.state[29] = this.sequence.length - 1;
        this.state[30] = 1;
        break;
      case 100:
        this.sequence = new int[] {
          1
        };
        this.state[35] = 0;
        // Ids 100, 101 and 105 resume at the entry stored in slot 11 by advanceFrame: slot 29 is
        // set one before it, and -1 maps to the last entry so the wrap gives 0.
        this.state[29] = this.state[11] - 1 < 0 ? this.sequence.length - 1 : this.state[11] - 1;
        break;
      case 101:
        this.sequence = new int[] {
          0
        };
        this.state[35] = 0;
        this.state[29] = this.state[11] - 1 < 0 ? this.sequence.length - 1 : this.state[11] - 1;
        break;
      case 105:
        this.sequence = new int[] {
          0
        };
        this.state[35] = 0;
        this.state[29] = this.state[11] - 1 < 0 ? this.sequence.length - 1 : this.state[11] - 1;
        break;
      case 106:
        this.sequence = new int[] {
          2
        };
        if (this.state[30] == 0) {
          this.state[36] = this.state[35];
          this.state[35] = 0;
          this.state[29] = this.sequence.length - 1;
          this.state[30] = 1;
        } else if (this.state[12] != anim)
          this.state[35] = 0;
        break;
      case 107:
        this.sequence = new int[] {
          5
        };
        this.state[35] = 0;
        this.state[29] = this.sequence.length - 1;
        this.state[30] = 1;
    }

    // Recorded last, so the checks above still compare against the previous id.
    this.state[12] = anim;
  }

  /**
   * Starts frame set n for the current sequence entry and sets in slot 35 how many ticks it lasts;
   * slots 28 and 32 remember the last set chosen.
   */
  private void playAnimation(int frameSet) {
    switch (frameSet) {
    case 0:
      // For set 0 an object whose default animation is not 105 flips its facing when a walk
      // finishes normally (slot 30 is 0) and gets the full patrol count; after an interruption it
      // keeps its facing, resumes the saved count and clears slot 30.
      if (this.state[10] != 105)
        if (this.state[30] == 0) {
          this.state[9] = this.state[9] == 1 ? -1 : 1;
          this.state[35] = this.state[37];
        } else {
          this.state[35] = this.state[36];
          this.state[9] = this.state[9] == 1 ? 1 : -1;
          this.state[30] = 0;
        }

      this.sprite.setSequence(this.animFrames[0]);
      this.sprite.setOrientation(this.state[9] == 1 ? 0 : 4);
      this.state[32] = 0;
      this.state[28] = 0;
      break;
    case 1:
      // Set 1 does the same and also flips the signed speed in slot 34 on a normal turn, or copies
      // it back into slot 7 after an interruption.
      if (this.state[30] == 0) {
        this.state[7] = this.state[34] = -this.state[34];
        this.state[9] = this.state[9] == 1 ? -1 : 1;
        this.state[35] = this.state[37];
      } else {
        this.state[35] = this.state[36];
        this.state[7] = this.state[34];
        this.state[9] = this.state[9] == 1 ? 1 : -1;
        this.state[30] = 0;
      }

      this.sprite.setSequence(this.animFrames[1]);
      this.sprite.setOrientation(this.state[9] == 1 ? 0 : 4);
      this.state[32] = 1;
      this.state[28] = 1;
      break;
    case 2:
      this.state[7] = 0;
      this.sprite.setSequence(this.animFrames[2]);
      this.sprite.setOrientation(this.state[9] == 1 ? 0 : 4);
      // Set 2 stands still for 33 ticks plus its 6 frames, 39 in all; the same count goes to slot
      // 40, which type 25 counts down in update before starting the next wave.
      this.state[35] = this.state[40] = 33 + this.animFrames[2].length;
      this.state[28] = 2;
      break;
    case 3:
      this.state[7] = 0;
      this.sprite.setSequence(this.animFrames[frameSet]);
      this.sprite.setOrientation(this.state[9] == 1 ? 0 : 4);
      this.state[35] = this.animFrames[frameSet].length;
      // After a contact trigger checkTrigger sets slot 21 to 1, so this pass lasts 2 ticks and
      // locks slot 31 for them; slot 21 then returns to the interval kept in slot 26.
      if (this.state[21] != this.state[26]) {
        this.state[35] = this.state[31] = this.state[21] + 1;
        this.state[21] = this.state[26];
      }

      this.state[28] = frameSet;
      break;
    case 5:
      // Set 5 pushes the object 2 pixels per tick away from the player's x in player slot 6,
      // unless that player's slot 0 is 15.
      this.state[7] = this.player.state[0] == 15 ? 0 : (this.state[2] <= this.player.state[6] ? -2 : 2);
      this.sprite.setSequence(this.animFrames[5]);
      this.sprite.setOrientation(this.state[9] == 1 ? 0 : 4);
      this.state[35] = this.animFrames[5].length;
      this.state[28] = 5;
    }

  }

  /**
   * Sums the lengths of every frame set in sequence into lock slot 31, so update makes no new
   * animation choice until that many ticks pass; e.g. sequence {2} gives 6.
   */
  private void computeFrameTotal() {
    this.state[31] = 0;

    for(int index = 0; index < this.sequence.length; ++index) {
      int frameSet = this.sequence[index];
      this.state[31] += this.animFrames[frameSet].length;
    }

  }

  /**
   * Steps to the next sequence entry, wrapping to 0, and for animation ids of 100 or more stores
   * the position in slot 11 so setAnimation can resume there.
   */
  private void advanceFrame() {
    this.state[29]++;
    this.state[29] %= this.sequence.length;
    if (this.state[12] >= 100)
      this.state[11] = this.state[29];

    this.playAnimation(this.sequence[this.state[29]]);
  }

  public final void update(int pressed, int held) {
    // An inactive object with no running lock only follows the camera; explosions also set slot
    // 31, so they keep animating after slot 27 drops to 0.
    if (this.state[27] != 1 && this.state[31] <= 0) {
      this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
      return;
    }

    switch (this.state[0]) {
      case 6:
        // applyPickup returning 1 means the item was taken; only then is the spawn cleared and the
        // object deactivated, otherwise it stays in place.
        if (this.sprite.collidesWith(this.playerSprite) && this.player.applyPickup(6, 100) == 1) {
          this.sprite.setHidden(true);
          GameLoop.clearSpawn(this.state[1]);
          this.state[27] = 0;
        }

        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        break;
      case 9:
        if (this.sprite.collidesWith(this.playerSprite) && this.player.applyPickup(9, 10) == 1) {
          this.sprite.setHidden(true);
          GameLoop.clearSpawn(this.state[1]);
          this.state[27] = 0;
        }

        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        break;
      case 10:
        // While touching, player slot 1 is set to 3 and slot 43 remembers it, so the value is
        // reset to -1 once contact ends; player slot 5 equal to 6 completes the contact, counts it
        // in player slot 16 and removes this object.
        if (this.sprite.collidesWith(this.playerSprite)) {
          this.player.state[1] = 3;
          this.state[43] = 1;
          if (this.player.state[5] == 6) {
            this.player.state[16]++;
            this.player.state[1] = -1;
            GameLoop.clearSpawn(this.state[1]);
            this.state[27] = 0;
          }
        } else if (this.state[43] == 1) {
          this.player.state[1] = -1;
          this.state[43] = 0;
        }

        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        break;
      case 11:
        if (this.sprite.collidesWith(this.playerSprite)) {
          if (this.state[22] == 0) {
            this.player.state[1] = 2;
            this.state[43] = 1;
            if (this.player.state[5] == 6) {
              this.player.state[16]++;
              this.state[22] = 1;
              // Stores the used flag as field 6 of this spawn through GameLoop.
              GameLoop.setSpawnField(GameLoop.screenCol, GameLoop.screenRow, this.state[1], 6, 1);
              this.sprite.setFrame(1);
              this.player.state[1] = -1;
            }
          }
        } else if (this.state[43] == 1) {
          this.player.state[1] = -1;
          this.state[43] = 0;
        }

        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        break;
      case 13:
      case 14:
        if (this.sprite.collidesWith(this.playerSprite)) {
          if (this.state[22] == 0) {
            this.player.state[1] = 1;
            this.state[43] = 1;
            if (this.player.state[5] == 6) {
              this.state[22] = 1;
              // Marks this switch as used in its own field 8 and sets field 6 of the spawn named
              // by slots 14, 15 and 16, the field that types 15 and 21 read back with
              // getSpawnField.
              GameLoop.setSpawnField(GameLoop.screenCol, GameLoop.screenRow, this.state[1], 8, this.state[22]);
              GameLoop.setSpawnField(this.state[14], this.state[15], this.state[16], 6, this.state[22]);
              this.sprite.setSequence(this.terminalUsedFrames);
              this.player.state[1] = -1;
            }
          }
        } else if (this.state[43] == 1) {
          this.player.state[1] = -1;
          this.state[43] = 0;
        }

        if (this.state[0] == 13)
          this.sprite.nextFrame();

        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        break;
      case 15: {
        int field;
        // Follows field 6 of its own spawn each tick, changing frame only when the value differs
        // from slot 22; other values leave it unchanged.
        if ((field = GameLoop.getSpawnField(this.state[1], 6)) == 1 && this.state[22] != field) {
          this.state[22] = 1;
          this.sprite.setFrame(1);
        } else if ((field = GameLoop.getSpawnField(this.state[1], 6)) == 0 && this.state[22] != field) {
          this.state[22] = 0;
          this.sprite.setFrame(0);
        }

        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        break;
      }
      case 21: {
        int field;
        if ((field = GameLoop.getSpawnField(this.state[1], 6)) == 1 && this.state[22] != field) {
          this.state[22] = 1;
          this.sprite.setSequence(this.barrierOffFrames);
        } else if ((field = GameLoop.getSpawnField(this.state[1], 6)) == 0 && this.state[22] != field) {
          this.state[22] = 0;
          this.sprite.setSequence(this.barrierOnFrames);
        }

        // Only an active barrier whose flag is 0 explodes on contact; it then sets its own field 6
        // to 1, so later ticks read flag 1, and raises GameLoop noise for 50 ticks.
        if (this.sprite.collidesWith(this.playerSprite) && this.state[27] == 1 && this.state[22] == 0) {
          this.explosion = new Sprite("/explosion.spr");
          this.explosion.setAnchor(this.explosion.getWidth() / 2, this.explosion.getHeight() - 1);
          this.explosion.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
          GameLoop.explode(this.explosion, this.explosionFrames, this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY(), 2, 100, 100, -1);
          // Slot 42 counts explosion ticks and slot 31 gets the same value so the inactive early
          // return in update does not stop the animation.
          this.state[42] = this.state[31] = this.explosion.getSequence().length;
          this.state[27] = 0;
          GameLoop.setSpawnField(GameLoop.screenCol, GameLoop.screenRow, this.state[1], 6, 1);
          this.sprite.setSequence(new int[] {
            0
          });
          GameLoop.noise = true;
          GameLoop.noiseTimer = 50;
        }

        // Post-decrement: with slot 42 at 3 the explosion advances on three ticks and is dropped
        // on the third, when the count reaches 0.
        if (this.state[42]-- > 0) {
          this.explosion.nextFrame();
          this.explosion.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        }

        if (this.state[42] == 0) {
          this.explosion = null;
          this.state[42] = -1;
        }

        this.sprite.nextFrame();
        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        if (this.state[31] > 0)
          this.state[31]--;
        break;
      }
      case 23:
        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        // A mine explodes on any touch and hides itself; takeDamage does the same when its health
        // drops below 1.
        if (this.sprite.collidesWith(this.playerSprite)) {
          this.explosion = new Sprite("/explosion.spr");
          this.explosion.setAnchor(this.explosion.getWidth() / 2, this.explosion.getHeight() - 1);
          GameLoop.explode(this.explosion, this.explosionFrames, this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY(), 2, 100, 100, -1);
          this.state[42] = this.state[31] = this.explosion.getSequence().length;
          GameLoop.noise = true;
          GameLoop.noiseTimer = 50;
          this.sprite.setHidden(true);
          this.state[27] = 0;
        }

        if (this.state[42]-- > 0) {
          this.explosion.nextFrame();
          this.explosion.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        }

        if (this.state[42] == 0) {
          this.explosion = null;
          this.state[42] = -1;
          this.state[27] = 0;
        }

        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        if (this.state[31] > 0)
          this.state[31]--;
        break;
      case 24: {
        // Slot 41 keeps the soldier hidden and idle for that many ticks.
        if (this.state[41] > 0) {
          this.sprite.setHidden(true);
          this.state[41]--;
          break;
        }

        this.sprite.setHidden(false);
        // Bit 1 of slot 39 is set when a type 25 soldier fell back for lack of spawn budget; it
        // returns to type 25 once budget is available again.
        if ((this.state[39] & 2) == 2 && GameLoop.spawnBudget > 0) {
          this.state[0] = 25;
          this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
          break;
        }

        // Moves by slot 7 for the ticks left in slot 35, then asks advanceFrame for the next
        // sequence entry.
        if (this.state[35] > 0) {
          this.state[2] += this.state[7];
          this.sprite.nextFrame();
          this.state[35]--;
        } else
          this.advanceFrame();

        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        this.checkTrigger(-1);
        // Frame 1 is the firing frame of frame set 3; each shot plays sound 2, raises noise for 50
        // ticks and traces toward the screen edge the soldier faces, the view spanning 128 pixels
        // from the camera x.
        if (this.sprite.getCurrentFrame() == 1) {
          GameLoop.getAudio().playSound(2);
          GameLoop.noise = true;
          GameLoop.noiseTimer = 50;
          int range = this.state[9] == 1 ? GameLoop.getCameraX() + 128 - this.state[2] : this.state[2] - GameLoop.getCameraX();
          int[] hit;
          // The shot is traced 20 pixels above the bottom and, if that returns null or hit[0] is
          // 0, again at half the player's frame origin; hit[0] of 1 spawns blood at the y in
          // hit[2].
          if ((hit = GameLoop.traceShot(0, this.state[9], this.state[2], range, this.state[3] - 20, 4, this.sprite, true)) == null || hit != null && hit[0] == 0)
            hit = GameLoop.traceShot(0, this.state[9], this.state[2], range, this.state[3] - this.playerSprite.getFrameOrigin(0) / 2, 4, this.sprite, true);

          if (hit != null && hit[0] == 1)
            this.player.spawnBlood(5, 0, hit[2] - GameLoop.getCameraY());
        }

        // Once the lock expires the soldier returns to its default animation id in slot 10.
        if (this.state[31] == 0 && this.state[12] != this.state[10])
          this.setAnimation(this.state[10]);

        if (this.state[31] > 0)
          this.state[31]--;
        break;
      }
      case 25: {
        // Without spawn budget a soldier that is not raising the alarm becomes type 24 and sets
        // bit 1 so it can switch back.
        if ((this.state[39] & 2) == 0 && GameLoop.spawnBudget < 1 && this.state[12] != 106) {
          this.state[39] |= 2;
          this.state[0] = 24;
          this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
          break;
        }

        if (this.state[35] > 0) {
          this.state[2] += this.state[7];
          this.sprite.nextFrame();
          this.state[35]--;
        } else
          this.advanceFrame();

        this.sprite.setPosition(this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY());
        int range = this.state[9] == 1 ? GameLoop.getCameraX() + 128 - this.state[2] : this.state[2] - GameLoop.getCameraX();
        // Without noise the sight range is capped at 80 pixels from slot 33; with noise it reaches
        // the screen edge.
        if (!GameLoop.noise)
          range = this.state[33] > range ? range : this.state[33];

        int[] hit;
        // The alarm starts when the soldier is on screen, the player sprite visible, no lock
        // running, and a trace at either height hits or the sprites touch, unless player slot 0 is
        // 6 and the soldier is above player slot 7; noise alone also starts it while active. Both
        // cases need bit 0 of slot 39 clear and a positive spawn budget.
        if ((this.state[2] > GameLoop.getCameraX() && this.state[2] < GameLoop.getCameraX() + 128 && this.state[3] - this.sprite.getHeight() > GameLoop.getCameraY() && this.state[3] < GameLoop.getCameraY() + 128 && !this.playerSprite.isHidden()
            && this.state[31] == 0 && ((hit = GameLoop.traceShot(0, this.state[9], this.state[2], range, this.state[3] - 20, 4, this.sprite, true)) != null && hit[0] == 1
            || (hit = GameLoop.traceShot(0, this.state[9], this.state[2], range, this.state[3] - this.playerSprite.getFrameOrigin(0) / 2, 4, this.sprite, true)) != null && hit[0] == 1
            || this.sprite.collidesWith(this.playerSprite)) && (this.player.state[0] != 6 || this.state[3] >= this.player.state[7]) || GameLoop.noise && this.state[27] == 1) && (this.state[39] & 1) == 0
            && GameLoop.spawnBudget > 0) {
          // Animation 106 shows frame set 2, whose 39 ticks go to slot 40; the extra 33 lock ticks
          // keep the soldier from choosing another animation meanwhile.
          this.setAnimation(106);
          this.computeFrameTotal();
          this.state[31] += 33;
          this.state[39] |= 1;
        }

        // When the alarm countdown reaches 0, GameLoop starts the next wave, its result is scored,
        // and the soldier turns back into type 24 with only bit 0 set in slot 39 and its timers
        // cleared.
        if (this.state[40] > 0) {
          this.state[40]--;
        } else if (this.state[40] == 0) {
          int wave = GameLoop.spawnNextWave();
          this.player.recordScore(1, wave);
          this.state[40] = -1;
          GameLoop.noise = true;
          GameLoop.noiseTimer = 50;
          this.state[0] = 24;
          this.state[30] = 1;
          this.state[39] = 1;
          this.state[31] = 0;
          this.state[35] = 0;
          if (this.state[10] != 100)
            this.faceTarget();
          break;
        }

        if (this.state[31] == 0 && this.state[12] != this.state[10])
          this.setAnimation(this.state[10]);

        if (this.state[31] > 0)
          this.state[31]--;
        break;
      }
      default:
        break;
    }

  }

  public final void paint(Graphics g) {
    // Type 10 is not drawn once inactive; every other type keeps drawing its sprite after
    // deactivation.
    if (this.state[0] != 10 || this.state[27] != 0) {
      this.sprite.draw(g);
      if (this.explosion != null)
        this.explosion.draw(g);

      // Red dots over a raised soldier show the alarm countdown: one appears at 33 ticks left, a
      // second at 22 and a third at 11.
      if ((this.state[39] & 1) != 0 && this.state[40] > -1 && !this.sprite.isHidden()) {
        int x = this.state[2] - GameLoop.getCameraX() - 1;
        int y = this.state[3] - this.sprite.getHeight() - 3 - GameLoop.getCameraY();
        g.setColor(16711680);
        if (this.state[40] <= 33)
          g.fillRect(x - 5, y, 2, 2);

        if (this.state[40] <= 22)
          g.fillRect(x, y, 2, 2);

        if (this.state[40] <= 11)
          g.fillRect(x + 5, y, 2, 2);

      }
    }
  }

  public final Sprite getSprite() {
    return this.sprite;
  }

  public final int getState() {
    return 0;
  }

  public final void takeDamage(int damage, int source) {
    // Only the first drop below 1 health while active is handled for mines and soldiers, since
    // they set slot 27 to 0; other types clear their spawn but stay active.
    this.state[23] -= damage;
    if (this.state[23] < 1 && this.state[27] == 1) {
      if (this.state[0] == 23) {
        this.sprite.setHidden(true);
        GameLoop.clearSpawn(this.state[1]);
        this.state[27] = 0;
        this.explosion = new Sprite("/explosion.spr");
        this.explosion.setAnchor(this.explosion.getWidth() / 2, this.explosion.getHeight() - 1);
        GameLoop.explode(this.explosion, this.explosionFrames, this.state[2] - GameLoop.getCameraX(), this.state[3] - GameLoop.getCameraY(), 2, 100, 100, -1);
        this.state[42] = this.state[31] = this.explosion.getSequence().length;
        return;
      }
      // Soldiers play death animation 107 with its frame count as lock, cancel any alarm
      // countdown, deactivate and score through recordScore(2, 1).
      if (this.state[0] == 24 || this.state[0] == 25) {
        this.setAnimation(107);
        this.computeFrameTotal();
        this.state[40] = -1;
        this.state[27] = 0;
      }

      if (this.state[0] == 24 || this.state[0] == 25)
        this.player.recordScore(2, 1);

      GameLoop.clearSpawn(this.state[1]);
    }

  }

  public final void release() {
    // After this state and sprite are null, so update, paint and any use of getSprite must not
    // follow.
    this.playerSprite = null;
    this.explosion = null;
    this.sprite = null;
    this.state = null;
    this.player = null;
  }

  /**
   * Starts a shot sequence when a trace at either height hits the player within sight range while
   * on screen and unlocked; otherwise a touch while active starts a 2-tick burst through slot 21
   * and turns toward the player, except when player slot 0 is 6 and the soldier is above player
   * slot 7.
   */
  private void checkTrigger(int mode) {
    int range = this.state[9] == 1 ? GameLoop.getCameraX() + 128 - this.state[2] : this.state[2] - GameLoop.getCameraX();
    if (!GameLoop.noise)
      range = this.state[33] > range ? range : this.state[33];

    int[] hit;
    if (!this.playerSprite.isHidden() && this.state[31] == 0 && this.state[2] > GameLoop.getCameraX() && this.state[2] < GameLoop.getCameraX() + 128 && this.state[3] - this.sprite.getHeight() > GameLoop.getCameraY() && this.state[3] < GameLoop.getCameraY() + 128 && ((hit = GameLoop.traceShot(0, this.state[9], this.state[2], range, this.state[3] - 20, 4, this.sprite, true)) != null && hit[0] == 1 || (hit = GameLoop.traceShot(0, this.state[9], this.state[2], range, this.state[3] - this.playerSprite.getFrameOrigin(0) / 2, 4, this.sprite, true)) != null && hit[0] == 1)) {
      this.setAnimation(3);
      this.computeFrameTotal();
    } else if (this.sprite.collidesWith(this.playerSprite) && this.state[2] > GameLoop.getCameraX() && this.state[2] < GameLoop.getCameraX() + 128 && this.state[3] > GameLoop.getCameraY() && this.state[3] < GameLoop.getCameraY() + 128 && this.state[27] == 1) {
      int anim = 3;
      if (this.player.state[0] == 6 && this.state[3] < this.player.state[7])
        anim = -1;

      if (anim != -1) {
        this.state[21] = 1;
        this.setAnimation(anim);
        this.computeFrameTotal();
        this.faceTarget();
      }
    }

  }

  /**
   * Turns toward the player's x in player slot 6. When the last walk set was 1, the ticks left to
   * the bound ahead are recomputed; each branch divides before or after flipping slot 34 so that
   * for a soldier walking at 2 the divisor is positive, e.g. 30 pixels gives (30 + 1) / 2 = 15.
   */
  private void faceTarget() {
    if (this.state[2] <= this.player.state[6] && this.state[9] != 1) {
      this.state[9] = 1;
      if (this.state[32] == 1) {
        int distance = this.state[6] - this.state[2];
        if (this.state[34] != 0) {
          this.state[34] *= -1;
          this.state[36] = (distance + this.state[34] - 1) / this.state[34];
        }
      }
    } else if (this.state[2] > this.player.state[6] && this.state[9] != -1) {
      this.state[9] = -1;
      if (this.state[32] == 1) {
        int distance = this.state[2] - this.state[5];
        if (this.state[34] != 0) {
          this.state[36] = (distance + this.state[34] - 1) / this.state[34];
          this.state[34] *= -1;
        }
      }
    }

  }
}
