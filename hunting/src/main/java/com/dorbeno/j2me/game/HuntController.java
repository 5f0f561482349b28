/*
 * Runs a hunting round. Up to 15 animals are kept in parallel per-slot arrays (position, velocity,
 * type, mode, sub-mode, health and timers), and update() moves each one through a mode-driven
 * state machine every frame. tryShot() scatters pellets around the aim point, asks the main screen
 * what each pellet struck, applies bone-based damage, and then makes animals flee, startle or run.
 * Weapon ammo, fire cooldown and reload timing are also kept here, and GameApp.score serves as the
 * current weapon index throughout. Per-type speed and health ranges come from a CSV resource read
 * in the constructor. loadAnimalModel must fill a type's animation and bone ids before
 * setAnimation, hasBone or tryShot's bone checks use that type.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.util.RandomGenerator;
import java.util.Vector;

public final class HuntController
{
  /**
   * Current game state. start() sets 2, update() runs weapon timers only while it is 2, and
   * setState refuses 3 in timed play mode 0.
   */
  public int state = 3;
  /**
   * Accumulates fixed-point frame time since the last setState, which zeroes it.
   */
  public int timer;
  /**
   * Shared by all instances and replaced by each constructor, so randomInt and coinFlip need at
   * least one HuntController to have been built.
   */
  private static RandomGenerator random;
  /**
   * Per-type fixed-point body radius (163840 is 2.5, 262144 is 4.0). getRadius adds it to the
   * screen edge distance, and fight spacing adds the radii of both animals.
   */
  private static int[] animalRadius = {163840, 262144, 163840, 163840, 196608, 98304, 98304, 131072, 131072, 163840};
  /**
   * Per type, the type it looks for to fight, or -1. In this table only type 1 seeks type 3.
   */
  private static int[] pairTarget = {-1, 3, -1, -1, -1, -1, -1, -1, -1, -1};
  /**
   * Per type, the amount taken from a fight partner's health on each strike in mode 9, or from a
   * feeding slot on each feeding step in mode 12.
   */
  private static int[] attackDamage = {3, 5, 1, 3, 3, 0, 1, 0, 0, 3};
  /**
   * Per-weapon base damage of one pellet. tryShot triples it for weapon 1.
   */
  private static short[] shotCount = {8, 2, 4};
  private static short[] reloadTime = {500, 330, 200};
  /**
   * Per-weapon pellet spread in hundredths. Multiplying by 655 converts it to fixed point (60
   * becomes 39300, about 0.6).
   */
  private static short[] weaponSpread = {0, 60, 0};
  private static short[] pelletCount = {1, 8, 1};
  /**
   * Divisor used by fireInterval, so a larger entry gives a shorter cooldown.
   */
  private static short[] fireIntervalTable = {50, 80, 50};
  /**
   * Magazine size per weapon, restored by refillAmmo and by the end of a reload.
   */
  private static short[] ammoCapacity = {20, 2, 1};
  /**
   * Reload length per weapon. fire() multiplies it by 66, so 800 becomes 52800, about 0.8 in fixed
   * point.
   */
  private static short[] reloadDuration = {800, 1000, 1500};
  /**
   * Base points per weapon, reduced by scoreFor.
   */
  private static short[] scoreValue = {5, 2, 10};
  private static short[] rewardValue = {20, 15, 25};
  public static String[] weaponNames = {
    "weapon-rifle", "weapon-shotgun", "weapon-crossbow"
  };
  public static String[] crosshairNames = {
    "crosshair-rifle", "crosshair-shotgun", "crosshair-crossbow"
  };
  public static short[] weaponRecoil = {102, 77, 72};
  public static short[] weaponAmmoBonus = {5, 0, 5};
  public static short[] weaponAccuracy = {80, 90, 80};
  public static short[] weaponPower = {80, 90, 80};
  /**
   * Cap, 0.25 in fixed point, on the span of cooldown that getFireProgress measures.
   */
  private static int maxDelay = FixedPoint.stringToFP("0.25");
  /**
   * Screen pixels that a 1.0 pellet deviation maps to, scaled to the screen size.
   */
  private static int jitterX = BaseScreen.getScaledX(20);
  private static int jitterY = BaseScreen.getScaledY(20);
  private int fireCooldown;
  private int fireCooldownMax;
  private int reloadTimer;
  private int reloadMax;
  /**
   * Rounds left per weapon. availableSlots lists the weapons that reset found loaded, and
   * availableCount is the length of that list.
   */
  private int[] ammo = new int[3];
  private int[] availableSlots = new int[3];
  private int availableCount = 0;
  /**
   * Per-type ranges read from the CSV in loadAnimalData. Speeds are in fixed point, health is in
   * raw units.
   */
  private int[] walkSpeedMin = new int[10];
  private int[] walkSpeedMax = new int[10];
  private int[] walkSpeedBase = new int[10];
  private int[] runSpeedMin = new int[10];
  private int[] runSpeedMax = new int[10];
  private int[] runSpeedBase = new int[10];
  private int[] healthMin = new int[10];
  private int[] healthMax = new int[10];
  /**
   * Per animal: [0] lateral x, [1] the distance-band value from GameScreen.distanceBands, and [2]
   * a third coordinate that only large animals use for vertical drift and falling.
   */
  public int[][] animalPos = new int[15][3];
  private int[][] animalVel = new int[15][3];
  public int[] animalType = new int[15];
  /**
   * partnerIndex is the fight partner. targetIndex is the feeding slot chosen in mode 11 and
   * drained in mode 12.
   */
  private int[] partnerIndex = new int[15];
  private int[] targetIndex = new int[15];
  private int[] health = new int[15];
  private int[] aggression = new int[15];
  /**
   * Rises from 0 to 65536 once a shot animal is on the ground. At 65536 the animal respawns in
   * play mode 0 and becomes dead (mode 7) in other modes.
   */
  public int[] fadeProgress = new int[15];
  public int animalCount;
  /**
   * Time spent in mode 1. The animal's cry is tried once, when this first reaches 8192 (0.125).
   */
  private int[] alertTimer = new int[15];
  /**
   * Fade speed per unit of frame time: at 0.4, a fade from 0 to 1.0 takes 2.5 units.
   */
  private static int growthRate = FixedPoint.stringToFP("0.4");
  /**
   * startFleeing startles other animals on the same row whose x lies within this distance.
   */
  private static int minSpacing = FixedPoint.stringToFP("8.0");
  private static int scareDistance = FixedPoint.stringToFP("4.0");
  /**
   * Modes: 1 shot, 2 wander, 3 run to edge, 4 walk on, 5 startled, 6 timed wait, 7 dead, 8
   * approach partner, 9 fight, 10 await attacker, 11 walk to slot, 12 feed, 13 scatter hold.
   * Sub-mode 1 selects the walk animation and 2 the run animation; 0 lets other code pick the
   * animation.
   */
  private int[] animalMode = new int[15];
  private int[] animalSubMode = new int[15];
  /**
   * Mode 6 counts modeTimer down and then switches to nextMode and nextSubMode. Mode 2 reuses
   * modeTimer to time its behaviour changes.
   */
  private int[] modeTimer = new int[15];
  private int[] nextMode = new int[15];
  private int[] nextSubMode = new int[15];
  /**
   * Destination x for moveToTarget in modes 3, 8 and 11.
   */
  private int[] targetX = new int[15];
  /**
   * Set by scatterAll. While it is set, startled animals move into mode 13.
   */
  private boolean scareAll = false;
  /**
   * Holds the index of the last animation started through setAnimation (into animationNames),
   * despite its name. clearTargets sets it to -1.
   */
  private int[] lastShotType = new int[15];
  /**
   * The order matters: the code refers to these by index (3 grazing begins, 4 grazing loop, 7
   * attack, 8 attack loop, 9 hit by animal, 10 grazing ends).
   */
  private static String[] animationNames = {
    "walk", "shot", "run-12fps", "grazin-beginning", "grazin-loop", "startled", "shot2", "attack", "attack-loop", "hit-by-animal",
    "grazin-end"
  };
  /**
   * Per type and per animation-name index, the model's animation id, or -1 when the model has
   * none.
   */
  private static int[][] animationFrames = new int[10][];
  /**
   * Per-type bone ids that tryShot compares with the struck bone to choose damage and caption.
   */
  private static int[] headBones = new int[10];
  private static int[] neckBones = new int[10];
  private static int[] bodyBones = new int[10];
  public static int[] frontRightLegBones = new int[10];
  public static int[] antlerBones = new int[10];
  private int[][] slotOffsets = new int[10][3];
  private int[][] slotLimits = new int[10][3];
  private int[] hitCount = new int[10];
  private int[] missCount = new int[10];
  private int pendingCount;
  private static int wanderSpeed = FixedPoint.stringToFP("10.0");
  private static int fleeSpeed = FixedPoint.stringToFP("10.0");
  private int[] lastHitTime = new int[10];
  private int scale;
  /**
   * X position and remaining amount of each of the two feeding slots. reset zeroes the amounts.
   */
  private int[] slotDist = new int[2];
  private int[] slotAmmo = new int[2];
  private static final int[] bonusScores = {
    200, 
    400
  };
  /**
   * Timed switch: sequenceState 2 means a switch to pendingState is queued, 1 means the switch has
   * happened and a closing phase runs, 0 means idle.
   */
  private static int pendingState = -1;
  public static int sequenceState = 1;
  private static int stateTimer = 0;
  /**
   * A cry that was held back because the current sound equals bonusForCharacter(). update plays it
   * once channel 1 is free.
   */
  private static int pendingShotType = -1;
  private static int pendingShotParam = -1;
  /**
   * Counts mode-13 updates toward the end of a scatter.
   */
  private int idleTimer = 0;
  /**
   * Percent thresholds compared with a 1 to 100 roll in updateDirection. "roll < 10" passes for 9
   * rolls in 100, and "roll < 100" for 99.
   */
  private static int chanceFlee = 10;
  private static int chanceAlert = 5;
  private static int chanceAdvance = 100;
  private static int chanceAdvanceAlt = 100;
  private static int chanceRetreat = 50;
  private static int chanceRetreatAlt = 50;
  private static int chanceSidestep = 80;
  /**
   * missStreak goes up for every trigger pull that hits an animal and resets on a pull that hits
   * none. hitStreak counts consecutive hitting pulls that include a critical hit.
   */
  private int missStreak = 0;
  private int hitStreak = 0;
  /**
   * GameScreen.timeLimit at the last kill in play mode 0. It is used to chain speedMultiplier.
   */
  private int lastEvent = 0;
  /**
   * Kill-chain multiplier. Quick successive kills step it 1, 2, 4, 6, 8, 10. It goes back to 1
   * when more than 6000 of timeLimit passes without a kill.
   */
  public int speedMultiplier = 1;
  private int[] scratch = new int[10];
  private static int maxAnimals = 3;
  private static int startTime = FixedPoint.stringToFP("2.0");
  private static int endTime = FixedPoint.stringToFP("12.0");
  private static int fixedOne = 65536;
  private static boolean active = true;

  /**
   * 3932160 is 60.0 in fixed point, so the cooldown is 60 divided by the table entry: 50 gives
   * 78643 (about 1.2) and 80 gives 49152 (0.75).
   */
  private static int fireInterval(int id)
  {
    return 3932160 / fireIntervalTable[id];
  }

  /**
   * Quadruples the weapon's base points, then cuts 1/6, 1/4 or 1/2 when a GameScreen.totalAmmo
   * entry (index 2, 3 or 5 for weapons 0, 1, 2) is 1, 2 or 3. Multiplying by 655 gives fixed-point
   * hundredths. For example, rifle 5 becomes 20; with totalAmmo[2] == 2 it loses 5 and returns 15
   * * 655 = 9825, about 0.15.
   */
  public static int scoreFor(int id)
  {
    int score = scoreValue[id] << 2;
    if (GameApp.score == 0)
    {
      if (GameScreen.totalAmmo[2] == 1)
        score -= score / 6;
      else if (GameScreen.totalAmmo[2] == 2)
        score -= score / 4;
      else if (GameScreen.totalAmmo[2] == 3)
        score -= score / 2;
    }
    else if (GameApp.score == 1)
    {
      if (GameScreen.totalAmmo[3] == 1)
        score -= score / 6;
      else if (GameScreen.totalAmmo[3] == 2)
        score -= score / 4;
      else if (GameScreen.totalAmmo[3] == 3)
        score -= score / 2;
    }
    else if (GameApp.score == 2)
    {
      if (GameScreen.totalAmmo[5] == 1)
        score -= score / 6;
      else if (GameScreen.totalAmmo[5] == 2)
        score -= score / 4;
      else if (GameScreen.totalAmmo[5] == 3)
        score -= score / 2;
    }
    return score * 655;
  }

  /**
   * Converts the per-weapon reward from hundredths to fixed point: 20 becomes 13100, about 0.2.
   */
  public static int getRewardValue(int id)
  {
    int v = rewardValue[id];
    return v * 655;
  }

  /**
   * Localized weapon label for ids 0 to 2, and an empty string for any other id.
   */
  public static String getLabel(int id)
  {
    switch (id)
    {
    case 0:
      return "" + MultiLingual.get(101) + "";
    case 1:
      return "" + MultiLingual.get(102) + "";
    case 2:
      return "" + MultiLingual.get(103) + "";
    }
    return "";
  }

  /**
   * Uniform integer in the inclusive range [move, value]. Masking off the sign bit keeps the
   * modulo non-negative. For example, randomInt(1, 100) yields 1 to 100.
   */
  public static int randomInt(int move, int value)
  {
    return (random.nextInt() & 0x7fffffff) % (value - move + 1) + move;
  }

  /**
   * True when the generator's lowest bit is set.
   */
  private static boolean coinFlip()
  {
    return (random.nextInt() & 0x1) == 1;
  }

  /**
   * Reseeds the shared generator from the clock, then loads per-type speed and health ranges.
   */
  public HuntController()
  {
    random = new RandomGenerator();
    int seed = (int)System.currentTimeMillis();
    random.setSeed(seed);
    loadAnimalData();
  }

  public final void start()
  {
    setState(2);
  }

  /**
   * Clears the animals and the weapon timers. Both max values are set to 1.0 so the progress
   * getters never divide by zero before the first fire or reload.
   */
  public final void reset()
  {
    this.animalCount = 0;
    this.pendingCount = 0;
    this.scale = 65536;
    this.fireCooldown = 0;
    this.reloadTimer = 0;
    this.fireCooldownMax = 65536;
    this.reloadMax = 65536;
    // Play mode 1 outside a campaign skips the refill. availableCount is only recomputed here, so
    // in that case it keeps its earlier value. Because every ammoCapacity entry is positive, a
    // refill lists all three weapons.
    if (MainMenuScreen.playMode != 1 || GameScreen.campaign)
    {
      for (int i = 0; i < 3; i++)
      {
        this.refillAmmo(i);
      }
      int v = 0;
      for (int i = 0; i < 3; i++)
      {
        if (this.ammo[i] > 0)
        {
          this.availableSlots[v++] = i;
        }
      }
      this.availableCount = v;
    }
    if (GameScreen.messageDelay > 0)
    {
      GameScreen.messageDelay = 0;
    }
    for (int i = 0; i < this.slotAmmo.length; i++)
    {
      this.slotAmmo[i] = 0;
    }
    this.lastEvent = 0;
    this.speedMultiplier = 1;
    this.hitStreak = 0;
    // Play mode 0 fills the current weapon's magazine once more, after the refill above.
    if (MainMenuScreen.playMode == 0)
    {
      this.ammo[GameApp.score] = ammoCapacity[GameApp.score];
    }
  }

  /**
   * Switches state and resets the transition and state timers, then notifies the main screen and
   * autosaves.
   */
  public final void setState(int newState)
  {
    // In timed play mode 0 a request for state 3 is dropped, leaving the state, timers and
    // transition untouched.
    if ((MainMenuScreen.playMode == 0) && (GameScreen.timeLimit > 0) && (newState == 3))
    {
      return;
    }
    stateTimer = 0;
    sequenceState = 0;
    state = newState;
    timer = 0;
    GameApp.mainScreen.handleEvent(newState);
    GameApp.autoSave();
  }

  /**
   * Advances every animal by the frame time, plays any deferred cry, lets the kill chain lapse,
   * and in state 2 runs the fire and reload timers.
   */
  public final void update()
  {
    int dt = Application.fp_deltatime;
    timer += dt;

    for (int i = 0; i < this.animalCount; i++)
    {
      switch (this.animalMode[i])
      {
      // Shot: a large animal above the ground falls; once on the ground, the animal fades out and
      // then respawns or dies.
      case 1:
      {
        int index = i;
        if (this.animalPos[index][2] > 0)
        {
          // grav is 9.0 times dt. The vertical velocity grows by velocity times grav, so the -655
          // set in startFleeing grows by a factor of about (1 + 9dt) each frame. The position then
          // integrates velocity times dt in 16.16 fixed point.
          int grav = ((dt ^ 0x00090000) & 0x8000000) != 0 ? -(int) (-dt * 589824L >> 16) : (int) (dt * 589824L >> 16);
          this.animalVel[index][2] += ((this.animalVel[index][2] ^ grav) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][2]) * grav >> 16) : (int) ((long) this.animalVel[index][2] * grav >> 16);
          this.animalPos[index][0] += ((this.animalVel[index][0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][0]) * dt >> 16) : (int) ((long) this.animalVel[index][0] * dt >> 16);
          this.animalPos[index][1] += ((this.animalVel[index][1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][1]) * dt >> 16) : (int) ((long) this.animalVel[index][1] * dt >> 16);
          this.animalPos[index][2] += ((this.animalVel[index][2] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][2]) * dt >> 16) : (int) ((long) this.animalVel[index][2] * dt >> 16);
          // Clamping at zero ends the fall. The next frame takes the fade branch.
          if (this.animalPos[index][2] < 0)
          {
            this.animalPos[index][2] = 0;
          }
        }
        else if (isVisible(index) || this.fadeProgress[index] > 0)
        {
          // The fade starts when isVisible reports true, and once it has begun it continues
          // regardless.
          int inc = growthRate;

          this.fadeProgress[index] += ((inc ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-inc) * dt >> 16) : (int) ((long) inc * dt >> 16);
          if (this.fadeProgress[index] > 65536)
          {
            this.fadeProgress[index] = 65536;
            if (MainMenuScreen.playMode == 0)
            {
              // respawn the faded animal somewhere in its spawn range
              int lastZone = this.animalPos[index][1];
              int type = this.animalType[index];
              // Picks a random band within the type's spawn range and places the animal just past
              // a random side edge of that band.
              int newZone = randomInt(GameScreen.firstSpawnIndex(type), GameScreen.lastSpawnIndex(type));

              int lastY = GameScreen.distanceBands[newZone];
              int offset = this.getRadius(index);

              if (coinFlip())
              {
                this.animalPos[index][0] = offset;
              }
              else
              {
                this.animalPos[index][0] = -offset;
              }
              this.animalPos[index][1] = lastY;
              this.animalPos[index][2] = this.randomHealthFor(newZone, type);
              // The animal is reloaded only when its band value changed, since the screen model
              // depends on the band.
              if (this.animalPos[index][1] != lastZone)
              {
                GameApp.mainScreen.reloadAnimal(index);
              }
              // resetAnimal restores health and returns the animal to wandering, so the slot is
              // reused rather than counted dead.
              this.resetAnimal(index);
            }
            else
            {
              this.animalMode[index] = 7;
            }
          }
        }
        // The type's cry sound id. Types 0, 6 and 9 share sound 2.
        int animal = this.animalType[index];
        int preferred;
        switch (animal)
        {
        case 0:
        case 6:
        case 9:
          preferred = 2;
          break;
        case 1:
          preferred = 0;
          break;
        case 2:
          preferred = 7;
          break;
        case 3:
          preferred = 1;
          break;
        case 4:
          preferred = 6;
          break;
        case 5:
          preferred = 3;
          break;
        case 7:
          preferred = 5;
          break;
        case 8:
          preferred = 4;
          break;
        default:
          preferred = 0;
        }

        int current = SoundBank.getCurrentSound();

        // The cry is tried once, on the frame alertTimer crosses 8192, and only if that sound is
        // not already current. Volume is 75 in zone 2 and 100 elsewhere, and animal slot 6 always
        // uses 50. While bonusForCharacter() is current, the cry is deferred instead.
        if (this.alertTimer[index] < 8192)
        {
          this.alertTimer[index] += dt;
          if ((this.alertTimer[index] >= 8192) && (current != preferred))
          {
            int ourZone = GameScreen.getAnimalZone(this.animalPos[index]);
            int volume = ourZone == 2 ? 75 : 100;
            if (index == 6)
            {
              volume = 50;
            }
            if (current != GameScreen.bonusForCharacter())
            {
              SoundBank.play(1, preferred, false, 10, volume);
            }
            else
            {
              pendingShotType = preferred;
              pendingShotParam = volume;
            }
          }
        }
        break;
      }
      // Wander: walk between the edges and bounce. Small animals may start a fight or go feeding;
      // walkers may stop to graze and grazers may resume walking.
      case 2:
      {
        int index = i;
        int animal = this.animalType[index];
        int ourZone = GameScreen.getAnimalZone(this.animalPos[index]);
        // Sub-mode 1 means walking. Other sub-modes stand still and are handled by the grazing
        // branches below.
        if (this.animalSubMode[index] == 1)
        {
          this.animalPos[index][0] += ((this.animalVel[index][0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][0]) * dt >> 16) : (int) ((long) this.animalVel[index][0] * dt >> 16);
          this.animalPos[index][1] += ((this.animalVel[index][1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][1]) * dt >> 16) : (int) ((long) this.animalVel[index][1] * dt >> 16);
          this.animalPos[index][2] += ((this.animalVel[index][2] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][2]) * dt >> 16) : (int) ((long) this.animalVel[index][2] * dt >> 16);

          // Walking past either edge toward the outside reverses x velocity. Only such a bounce
          // calls updateDirection, which may move the animal to another band.
          int radius = this.getRadius(index);

          boolean changed;
          if ((this.animalPos[index][0] < -radius) && (this.animalVel[index][0] < 0))
          {
            this.animalVel[index][0] = -this.animalVel[index][0];
            changed = true;
          }
          else if ((this.animalPos[index][0] > radius) && (this.animalVel[index][0] > 0))
          {
            this.animalVel[index][0] = -this.animalVel[index][0];
            changed = true;
          }
          else
          {
            // Large animals are held at a height of at least 1.0 while they wander.
            if ((isLargeAnimal(this.animalType[index])) && (this.animalPos[index][2] < 65536))
            {
              this.animalPos[index][2] = 65536;
            }
            changed = false;
          }
          if (changed)
          {
            this.updateDirection(index);
          }
          else
          {
            // Fights start only in play mode 1, only while no active animal is already in modes 8
            // to 10, and only with the first active, wandering animal of the target type that is
            // on the same zone and that isBetweenProps accepts.
            if (pairTarget[animal] != -1)
            {
              int targetType = pairTarget[animal];
              int myZone = ourZone;

              boolean moving = false;
              for (int j = 0; j < this.animalCount; j++)
              {
                if ((this.isActive(j)) && ((this.animalMode[j] == 8) || (this.animalMode[j] == 9) || (this.animalMode[j] == 10)))
                {
                  moving = true;
                  break;
                }
              }
              int best = -1;
              if ((!moving) && (MainMenuScreen.playMode == 1))
              {
                for (int j = 0; j < this.animalCount; j++)
                {
                  int z = GameScreen.getAnimalZone(this.animalPos[j]);
                  if ((z == myZone) && (targetType == this.animalType[j]) && (this.isActive(j)) && (this.animalMode[j] == 2)
                      && (GameApp.mainScreen.isBetweenProps(myZone, this.animalPos[j], BaseScreen.getScaledX(40))))
                  {
                    best = j;
                    break;
                  }
                }
              }
              int pair = best;
              if (pair != -1)
              {
                this.partnerIndex[index] = pair;

                int me_animal = this.animalType[index];
                int po_animal = this.animalType[pair];

                // The attacker aims one body-radius sum away from the partner, on its own side.
                // For types 1 and 3 that is 4.0 + 2.5 = 6.5 units.
                boolean left = this.animalPos[pair][0] > this.animalPos[index][0];

                this.animalSubMode[index] = 2;
                this.animalMode[index] = 8;
                int px = animalRadius[me_animal] + animalRadius[po_animal];
                this.targetX[index] = (this.animalPos[pair][0] + (left ? -px : px));
                this.setVelocity(index, this.targetX[index] > this.animalPos[index][0] ? 1 : 0);
                // The partner waits in mode 10 with a velocity of only 16 whose sign makes it face
                // the attacker, since facing follows the sign of x velocity.
                this.partnerIndex[pair] = index;

                left = this.animalPos[index][0] > this.animalPos[pair][0];

                this.animalMode[pair] = 10;
                this.animalVel[pair][0] = (left ? 16 : -16);
                this.animalSubMode[pair] = 0;
                this.setAnimation(pair, 5, 0);
              }
            }
            // Small animals wandering in zone 1 walk to the nearest slot that has food left. They
            // stop 2.0 to 2.0 + radius away, on the side they approach from.
            if ((this.animalMode[index] == 2) && (!isLargeAnimal(animal)) && (this.isAmmoType(ourZone)))
            {
              this.animalMode[index] = 11;
              this.animalSubMode[index] = 1;

              int score = Integer.MAX_VALUE;
              int owner = -1;
              // Picks the slot with ammo whose distance from x is smallest. anyAmmoLeft was true
              // in isAmmoType, so owner is never -1
              // here.
              for (int j = 0; j < this.slotDist.length; j++)
              {
                int dist = Math.abs(this.slotDist[j] - this.animalPos[index][0]);
                if ((this.slotAmmo[j] > 0) && (dist < score))
                {
                  score = dist;
                  owner = j;
                }
              }
              this.targetIndex[index] = owner;
              int slot = this.targetIndex[index];
              boolean left = this.slotDist[slot] > this.animalPos[index][0];

              int tx = randomInt(131072, 131072 + animalRadius[this.animalType[index]]);
              this.targetX[index] = (this.slotDist[slot] + (left ? -tx : tx));
              this.setBehavior(index, this.targetX[index] > this.animalPos[index][0] ? 1 : 0);
            }
          }
        }
        else if (this.lastShotType[index] == 3)
        {
          if (isVisible(index))
          {
            // After grazing begins (animation 3), the grazing loop plays from the middle at a
            // random rate of 0.75 to 1.25.
            this.setAnimation(index, 4, 32767);
            setAnimRate(index, randomInt(49152, 81920));
          }
        }
        else if ((this.lastShotType[index] == 10) && 
          (isVisible(index)))
        {
          // After grazing ends (animation 10), the animal walks on in its current direction.
          this.animalSubMode[index] = 1;
          this.setBehavior(index, 2);
        }

        // Each time the timer runs out it is re-rolled to 3.0 to 6.0. A walking small animal then
        // stops to graze on a coin flip, and a large animal flips its vertical drift.
        this.modeTimer[index] -= dt;
        if (this.modeTimer[index] <= 0)
        {
          this.modeTimer[index] = randomInt(196608, 393216);
          if (this.animalSubMode[index] == 1)
          {
            if ((coinFlip()) && (!isLargeAnimal(this.animalType[index])))
            {
              this.animalSubMode[index] = 0;
              this.setAnimation(index, 3, 0);
              setAnimRate(index, randomInt(65536, 81920));
            }
            if (isLargeAnimal(animal))
            {
              this.animalVel[index][2] = -this.animalVel[index][2];
            }
          }
          else if (this.lastShotType[index] != 10)
          {
            // On a coin flip a grazing animal plays the grazing-end animation, and the branch
            // above then sets it walking.
            if (coinFlip())
            {
              this.setAnimation(index, 10, 0);
            }
          }
        }

        break;
      }
      // Run to edge: on arrival the animal may change band, then sets a walk heading toward the
      // centre and waits 2.0 before walking on in mode 4.
      case 3:
      {
        int index = i;

        // moveToTarget reports arrival one frame after it snaps x onto targetX.
        if (this.moveToTarget(index))
        {
          this.animalPos[index][0] = this.targetX[index];
          this.updateDirection(index);
          if (this.animalMode[index] != 7)
          {
            this.setBehavior(index, 3);
            int sub = 1;
            int n = 4;
            int delay = 131072;
            // An animal shot meanwhile keeps mode 1 rather than being put into the wait.
            if (this.animalMode[index] != 1)
            {
              this.animalMode[index] = 6;
              this.animalSubMode[index] = 0;
              this.modeTimer[index] = delay;
              this.nextMode[index] = n;
              this.nextSubMode[index] = sub;
            }
          }
        }
        break;
      }
      // Walk on: the animal keeps walking while x stays within ±getRadius, and wandering resumes
      // once it steps past.
      case 4:
      {
        int index = i;

        int radius = this.getRadius(index);
        // The animal walks while it is within the edges. Once it passes an edge it goes to
        // startAttack.
        if ((this.animalPos[index][0] >= -radius) && (this.animalPos[index][0] <= radius))
        {
          this.animalPos[index][0] += ((this.animalVel[index][0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][0]) * dt >> 16) : (int) ((long) this.animalVel[index][0] * dt >> 16);
          this.animalPos[index][1] += ((this.animalVel[index][1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][1]) * dt >> 16) : (int) ((long) this.animalVel[index][1] * dt >> 16);
        }
        else
        {
          this.startAttack(index);
        }
        break;
      }
      case 5:
      {
        int index = i;

        // A startled animal waits until isVisible reports true. With totalAmmo[1] at 0 every
        // animal runs; at 1 only even slot indices run and odd ones resume wandering; any other
        // value sends all back to wandering.
        if (isVisible(index))
          if (this.scareAll)
          {
            this.animalMode[index] = 13;
            this.animalSubMode[index] = 0;
          }
          else if (GameScreen.totalAmmo[1] == 0)
          {
            this.startRun(index, this.animalVel[index][0] >= 0);
          }
          else if (GameScreen.totalAmmo[1] == 1)
          {
            if (index % 2 == 0)
            {
              this.startRun(index, this.animalVel[index][0] >= 0);
            }
            else
            {
              this.startAttack(index);
            }
          }
          else
          {
            this.startAttack(index);
          }
        break;
      }
      // Counts modeTimer down, then switches to the stored mode and sub-mode.
      case 6:
      {
        int index = i;

        this.modeTimer[index] -= dt;
        if (this.modeTimer[index] <= 0)
        {
          this.modeTimer[index] = 0;
          this.animalMode[index] = this.nextMode[index];
          this.animalSubMode[index] = this.nextSubMode[index];
        }
        break;
      }
      // On reaching the partner, both animals switch to their attack animations where their models
      // have one, and the attacker turns to face the partner.
      case 8:
      {
        int index = i;
        if (this.moveToTarget(index))
        {
          this.animalMode[index] = 9;
          this.animalSubMode[index] = 0;

          int me_animal = this.animalType[index];
          if (hasBone(me_animal, 8))
          {
            this.setAnimation(index, 7, 0);
          }
          int _pair = this.partnerIndex[index];
          me_animal = this.animalType[_pair];
          if (hasBone(me_animal, 8))
          {
            this.setAnimation(_pair, 7, 0);
          }
          boolean left = this.animalPos[_pair][0] > this.animalPos[index][0];
          this.animalVel[index][0] = (left ? 16 : -16);
          // The warning is shown only during state 2.
          if (this.state == 2)
          {
            GameScreen.showMessage("$game.watchout$", false);
          }
        }
        break;
      }
      // me_animal holds the partner's slot index. Each frame both are visible, a strike is scored
      // by the animal whose last animation is its attack animation.
      case 9:
      {
        int index = i;
        int me_animal = this.partnerIndex[index];
        int me_type = this.animalType[index];
        int po_type = this.animalType[me_animal];
        int me_bone = this.getBestBone(index);
        int po_bone = this.getBestBone(me_animal);

        if ((isVisible(index)) && (isVisible(me_animal)))
        {
          // A partner driven to zero or less is shot down and the attacker returns to wandering.
          if (this.lastShotType[index] == me_bone)
          {
            this.health[me_animal] -= attackDamage[me_type];
            if (this.health[me_animal] <= 0)
            {
              this.startFleeing(me_animal, false);
              this.startAttack(index);
            }
          }
          else if (this.lastShotType[me_animal] == po_bone)
          {
            this.health[index] -= attackDamage[po_type];
          }
          // Unless either animal has been shot, a 1 to 100 roll below 75 (74 in 100) makes the
          // attacker strike while the partner plays its hit animation; otherwise the roles swap.
          if ((this.animalMode[index] != 1) && (this.animalMode[me_animal] != 1))
          {
            int id = randomInt(1, 100);
            if (id < 75)
            {
              this.setAnimation(index, me_bone, 0);
              this.setAnimation(me_animal, 9, 0);
            }
            else
            {
              this.setAnimation(me_animal, po_bone, 0);
              this.setAnimation(index, 9, 0);
            }
          }
        }
        break;
      }
      // Waits until the partner leaves modes 8 and 9, then resumes wandering.
      case 10:
      {
        int index = i;
        int me_animal = this.partnerIndex[index];
        if ((this.animalMode[me_animal] != 8) && (this.animalMode[me_animal] != 9))
        {
          this.startAttack(index);
        }

        break;
      }
      // On reaching the slot, grazing begins and feeding starts.
      case 11:
      {
        int index = i;
        if (this.moveToTarget(index))
        {
          this.animalMode[index] = 12;
          this.animalSubMode[index] = 0;
          this.setAnimation(index, 3, 0);
        }
        break;
      }
      case 12:
      {
        int index = i;
        // Each visible frame either turns grazing-begin into the loop or takes the type's
        // attackDamage from the slot. For example, type 0 takes 3: a slot at 10 goes 7, 4, 1, and
        // then -2 is clamped to 0 and the animal leaves.
        if (isVisible(index))
          if (this.lastShotType[index] == 3)
          {
            this.setAnimation(index, 4, 0);
          }
          else
          {
            int slot = this.targetIndex[index];
            this.slotAmmo[slot] -= attackDamage[this.animalType[index]];
            if (this.slotAmmo[slot] > 0)
            {
              this.setAnimation(index, 4, 0);
            }
            else
            {
              this.slotAmmo[slot] = 0;
              this.startAttack(index);
            }
          }
        break;
      }
      // idleTimer steps once for each mode-13 animal per frame, so two animals holding make it
      // advance twice as fast. At 301 steps every small animal that is not wandering goes back to
      // wandering.
      case 13:
      {
        if (this.idleTimer > 300)
        {
          this.scareAll = false;
          for (int j = 0; j < this.animalCount; j++)
          {
            if ((this.animalMode[j] != 2) && (!isLargeAnimal(this.animalType[j])))
            {
              this.startAttack(j);
            }
          }
          this.idleTimer = 0;
        }
        else {
          this.idleTimer += 1;
        }
        break;
      }
      }

      // Syncs the screen model of every animal except dead ones: facing follows the sign of x
      // velocity, and the walk or run animation restarts from the middle when it differs from the
      // last one played.
      if (this.animalMode[i] != 7)
      {
        int index = i;
        int animal = this.animalType[index];

        GameApp.mainScreen.animals[index].mirrored = (this.animalVel[index][0] <= 0);
        int anim = -1;
        int speed = 0;
        switch (this.animalSubMode[index])
        {
        case 1:
          anim = 0;
          speed = this.walkSpeedBase[animal];
          break;
        case 2:
          anim = 2;
          speed = this.runSpeedBase[animal];
        }

        if ((anim != -1) && (anim != this.lastShotType[index]))
        {
          this.setAnimation(index, anim, 32767);
        }
        if (anim != -1)
        {
          // Playback rate is |vx| divided by the type's base speed. A velocity equal to the base
          // gives 65536 (1.0), and one at 1.5 times the base gives 98304.
          GameApp.mainScreen.animalProgress[index] = (int) (((long) Math.abs(this.animalVel[index][0]) << 16) / speed);
        }
      }

    }

    // play the deferred animal sound once the channel is free again
    if ((pendingShotType != -1) && (SoundBank.getCurrentSound() == GameScreen.bonusForCharacter()) && (!SoundBank.playing[1]))
    {
      // The deferred cry waits until the current sound is bonusForCharacter() and channel 1 has
      // stopped.
      SoundBank.play(1, pendingShotType, false, 10, pendingShotParam);
      pendingShotType = -1;
    }
    if ((MainMenuScreen.playMode == 0) && (speedMultiplier > 1))
    {
      int time = GameScreen.timeLimit;
      // Once timeLimit has moved more than 6000 away from the last kill's value, the kill chain
      // drops back to 1.
      if ((lastEvent != 0) && (lastEvent - time > 6000))
      {
        speedMultiplier = 1;
      }
    }
    // The fire cooldown counts down first. The reload timer runs only after it reaches zero, and
    // when the reload ends the current weapon's magazine is refilled.
    switch (state)
    {
    case 0:
      break;
    case 2:
      this.fireCooldown -= Application.fp_deltatime;
      if (this.fireCooldown < 0)
      {
        this.fireCooldown = 0;
      }
      if (this.fireCooldown <= 0)
      {
        if (this.reloadTimer > 0)
        {
          this.reloadTimer -= Application.fp_deltatime;
          if (this.reloadTimer <= 0)
          {
            this.reloadTimer = 0;
            this.ammo[GameApp.score] = ammoCapacity[GameApp.score];
            GameScreen.clearMessage();
          }
        }
        // With no weapons listed by reset, the round result is finalized on every state-2 frame.
        if (this.availableCount == 0)
        {
          GameScreen.setRoundResultFinal();
        }
      }
    }
  }

  /**
   * Queues a timed switch and autosaves. A request that repeats the pending state, or that names
   * the current state when nothing is queued, is ignored.
   */
  public final void queueState(int newState)
  {
    if ((sequenceState == 2) && (pendingState == newState))
    {
      return;
    }
    if ((sequenceState != 2) && (state == newState))
    {
      return;
    }
    pendingState = newState;
    sequenceState = 2;
    GameApp.autoSave();
  }

  /**
   * Each phase lasts 16384 (0.25) of frame time. After the first phase the queued state is
   * applied, and after the second the sequence returns to idle.
   */
  public final void updateTransition()
  {
    if (sequenceState == 0)
    {
      return;
    }
    stateTimer += Application.fp_deltatime;
    if (stateTimer < 0)
    {
      stateTimer = 0;
    }
    else if (stateTimer > 16384)
    {
      stateTimer = 16384;
    }
    if (stateTimer >= 16384)
    {
      stateTimer = 0;
      if (sequenceState == 2)
      {
        setState(pendingState);
        // This is set after setState because setState zeroes sequenceState; doing it the other way
        // round would skip the closing phase.
        sequenceState = 1;
      }
      else
      {
        sequenceState = 0;
      }
    }
  }

  /**
   * Each named row of the CSV gives one value per animal type. The copy loop below reads ten
   * entries from each of the eight rows, so all eight rows must be present.
   */
  private void loadAnimalData()
  {
    short[] walkSpeedMin = null;short[] walkSpeedMax = null;short[] walkSpeedBase = null;
    short[] runSpeedMin = null;short[] runSpeedMax = null;short[] runSpeedBase = null;
    short[] healthMin = null;short[] healthMax = null;
    Vector lines = new Vector();
    String[] ls = CSVLoader.loadCSV("/animals.bin", lines);
    for (int i = 0; i < ls.length; i++)
    {
      if (ls[i].compareTo("WalkSpeedMin") == 0)
      {
        if ((walkSpeedMin = CSVLoader.getCSVShortArray(lines, i)) == null)
        {
        }
      }
      else if (ls[i].compareTo("WalkSpeedMax") == 0)
      {
        if ((walkSpeedMax = CSVLoader.getCSVShortArray(lines, i)) == null)
        {
        }
      }
      else if (ls[i].compareTo("WalkSpeedBase") == 0)
      {
        if ((walkSpeedBase = CSVLoader.getCSVShortArray(lines, i)) == null)
        {
        }
      }
      else if (ls[i].compareTo("RunSpeedMin") == 0)
      {
        if ((runSpeedMin = CSVLoader.getCSVShortArray(lines, i)) == null)
        {
        }
      }
      else if (ls[i].compareTo("RunSpeedMax") == 0)
      {
        if ((runSpeedMax = CSVLoader.getCSVShortArray(lines, i)) == null)
        {
        }
      }
      else if (ls[i].compareTo("RunSpeedBase") == 0)
      {
        if ((runSpeedBase = CSVLoader.getCSVShortArray(lines, i)) == null)
        {
        }
      }
      else if (ls[i].compareTo("HealthMin") == 0)
      {
        if ((healthMin = CSVLoader.getCSVShortArray(lines, i)) == null)
        {
        }
      }
      else if (ls[i].compareTo("HealthMax") == 0)
      {
        healthMax = CSVLoader.getCSVShortArray(lines, i);
      }
    }
    // Releases the parsed rows once the needed arrays have been extracted.
    lines.removeAllElements();
    for (int i = 0; i < 10; i++)
    {
      // Speeds in hundredths become fixed point: 150 times 655 gives 98250, about 1.5.
      this.walkSpeedMin[i] = (walkSpeedMin[i] * 655);
      this.walkSpeedMax[i] = (walkSpeedMax[i] * 655);
      this.walkSpeedBase[i] = (walkSpeedBase[i] * 655);
      this.runSpeedMin[i] = (runSpeedMin[i] * 655);
      this.runSpeedMax[i] = (runSpeedMax[i] * 655);
      this.runSpeedBase[i] = (runSpeedBase[i] * 655);
      this.healthMin[i] = healthMin[i];
      this.healthMax[i] = healthMax[i];
    }
  }

  /**
   * Types 5, 7 and 8 drift vertically, die from any hit, ignore startles and never feed.
   */
  private static boolean isLargeAnimal(int id)
  {
    return (id == 5) || (id == 8) || (id == 7);
  }

  /**
   * Starting third coordinate for large animals: 5.0 to 12.0 on zone 0 and 15.0 to 25.0 elsewhere.
   * Every other type gets 0.
   */
  private int randomHealthFor(int zone, int id)
  {
    if (isLargeAnimal(id))
    {
      if (zone == 0)
      {
        return randomInt(327680, 786432);
      }
      return randomInt(983040, 1638400);
    }
    return 0;
  }

  /**
   * Adds one animal of the given type on a random band in its spawn range, at a random x within
   * half the camera offset. The call is ignored once 15 animals exist.
   */
  public final void spawnAnimal(int id)
  {
    if (this.animalCount >= 15)
    {
      return;
    }
    this.animalType[this.animalCount] = id;
    int zone = randomInt(GameScreen.firstSpawnIndex(id), GameScreen.lastSpawnIndex(id));

    int y = GameScreen.distanceBands[zone];
    int radius = GameScreen.computeCameraOffset(y) >> 1;
    this.animalPos[this.animalCount][0] = randomInt(-radius, radius);

    this.animalPos[this.animalCount][1] = y;
    this.animalPos[this.animalCount][2] = randomHealthFor(zone, id);
    // The count goes up only after resetAnimal has set up the new slot.
    resetAnimal(this.animalCount);
    this.animalCount += 1;
  }

  private void resetAnimal(int index)
  {
    int i = index;
    int type = this.animalType[i];
    this.animalVel[i][0] = 0;
    this.animalVel[i][1] = 0;
    this.animalVel[i][2] = 0;
    // Mode 0 is set first because startAttack does nothing for an animal in mode 1; this lets a
    // respawned shot animal wander again.
    this.animalMode[i] = 0;
    this.health[i] = randomInt(this.healthMin[type], this.healthMax[type]);
    this.aggression[i] = randomInt(32768, 16384);
    this.fadeProgress[i] = 0;
    this.modeTimer[i] = 0;
    this.nextMode[i] = 0;
    this.startAttack(i);
  }

  /**
   * wave[i] is the number of animals of type i to spawn. Entries of zero or less are skipped.
   */
  public final void spawnWave(int[] wave)
  {
    for (int i = 0; i < wave.length; i++)
    {
      if (wave[i] > 0)
      {
        int n = wave[i];
        int id = i;
        for (int j = 0; j < n; j++)
        {
          this.spawnAnimal(id);
        }
      }
    }
  }

  /**
   * Edge distance for the animal's band: half the camera offset at its y plus its body radius.
   */
  private int getRadius(int index)
  {
    int y = this.animalPos[index][1];
    int id = this.animalType[index];
    int offset = GameScreen.computeCameraOffset(y) >> 1;
    return offset + animalRadius[id];
  }

  private boolean anyAmmoLeft()
  {
    for (int i = 0; i < this.slotAmmo.length; i++)
    {
      if (this.slotAmmo[i] > 0)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Feeding happens only on zone 1, and only while some slot has food left.
   */
  private boolean isAmmoType(int zone)
  {
    if (zone != 1)
    {
      return false;
    }
    return anyAmmoLeft();
  }

  /**
   * Fills the tables for a type only once. Later models for the same type are ignored.
   */
  public static void loadAnimalModel(int id, Animal model)
  {
    if (animationFrames[id] == null)
    {
      int n = 11;
      animationFrames[id] = new int[n];
      for (int i = 0; i < n; i++)
      {
        animationFrames[id][i] = model.findAnimation(animationNames[i]);
      }
      headBones[id] = model.findBone("head");
      neckBones[id] = model.findBone("neck");
      bodyBones[id] = model.findBone("body");
      antlerBones[id] = model.findBone("antlers");
      frontRightLegBones[id] = model.findBone("front-right-leg");
    }
  }

  /**
   * Checks the animation table, despite the name: true when the type's model has the animation at
   * that index.
   */
  private static boolean hasBone(int id, int index)
  {
    return animationFrames[id][index] != -1;
  }

  /**
   * Prefers the attack-loop animation (8), then attack (7). It returns -1 when the model has
   * neither.
   */
  private int getBestBone(int index)
  {
    int id;
    if (hasBone(id = this.animalType[index], 8))
    {
      return 8;
    }
    if (hasBone(id, 7))
    {
      return 7;
    }
    return -1;
  }

  /**
   * Resets facing and playback rate for every animal. Clearing lastShotType makes update restart
   * each walk or run animation.
   */
  public final void clearTargets()
  {
    for (int i = 0; i < this.animalCount; i++)
    {
      GameApp.mainScreen.animals[i].mirrored = (this.animalVel[i][0] <= 0);
      GameApp.mainScreen.animalProgress[i] = 65536;
      this.lastShotType[i] = -1;
    }
  }

  /**
   * Does nothing when the model lacks the animation. Zeroing animalTimers clears the bit that
   * isVisible reads, so isVisible is false right after a new animation starts.
   */
  public final void setAnimation(int index, int id, int start)
  {
    int animal = this.animalType[index];
    int anim = animationFrames[animal][id];
    if (anim == -1)
    {
      return;
    }
    GameApp.mainScreen.animals[index].play(anim, (short)start);
    this.lastShotType[index] = id;
    GameApp.mainScreen.animalTimers[index] = 0;
  }

  private static void setAnimRate(int index, int rate)
  {
    GameApp.mainScreen.animalProgress[index] = rate;
  }

  public static boolean isVisible(int index)
  {
    return (GameApp.mainScreen.animalTimers[index] & 0x1) != 0;
  }

  /**
   * True unless the animal is shot (mode 1) or dead (mode 7).
   */
  private boolean isActive(int which)
  {
    return (this.animalMode[which] != 1) && (this.animalMode[which] != 7);
  }

  public final boolean isDead(int i)
  {
    return this.animalMode[i] == 7;
  }

  /**
   * Moves x along its velocity and snaps it to targetX when it passes the target. It returns true
   * only when x already sits at or past targetX on entry from the right. The caller must point the
   * velocity toward the target, or the target is never reached.
   */
  private boolean moveToTarget(int index)
  {
    int dt = Application.fp_deltatime;
    if (this.animalPos[index][0] < this.targetX[index])
    {
      this.animalPos[index][0] += ((this.animalVel[index][0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][0]) * dt >> 16) : (int) ((long) this.animalVel[index][0] * dt >> 16);
      if (this.animalPos[index][0] >= this.targetX[index])
      {
        this.animalPos[index][0] = this.targetX[index];
      }
    }
    else
    {
      if (this.animalPos[index][0] <= this.targetX[index])
      {
        return true;
      }
      this.animalPos[index][0] += ((this.animalVel[index][0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) (-this.animalVel[index][0]) * dt >> 16) : (int) ((long) this.animalVel[index][0] * dt >> 16);
      if (this.animalPos[index][0] <= this.targetX[index])
      {
        this.animalPos[index][0] = this.targetX[index];
      }
    }
    return false;
  }

  /**
   * Called after an edge bounce. It may move the animal one band farther or nearer, placing it at
   * the new band's edge on the same side; otherwise a large animal re-rolls its height.
   */
  private void updateDirection(int index)
  {
    boolean moved = false;
    int id = this.animalType[index];
    int zone = GameScreen.getAnimalZone(this.animalPos[index]);
    int minZone = GameScreen.firstSpawnIndex(id);int maxZone = GameScreen.lastSpawnIndex(id);
    int move = randomInt(1, 100);
    // The animal is blocked from moving only when all of these hold: play mode 1, a small
    // mission-type animal on its farthest band, no slot food, and a roll under chanceFlee
    // (running) or chanceAlert (walking). Since zone equals maxZone there, the block only prevents
    // a retreat.
    if ((MainMenuScreen.playMode != 1) || (zone != maxZone) || (isLargeAnimal(id)) || (!GameSequence.isMissionType(id)) || (anyAmmoLeft()) || (((this.animalSubMode[index] != 2) || (move >= chanceFlee)) && ((this.animalSubMode[index] != 1) || (move >= chanceAlert))))
    {
      // Moving farther needs the current zone not to feed. It is forced when the next zone feeds,
      // and otherwise passes on a roll under chanceAdvance (running) or chanceAdvanceAlt
      // (walking).
      if ((maxZone > zone) && (!isAmmoType(zone)) && ((isAmmoType(zone + 1)) || ((this.animalSubMode[index] == 2) && (move < chanceAdvance)) || ((this.animalSubMode[index] == 1) && (move < chanceAdvanceAlt))))
      {
        ++zone;
        moved = true;
      }
      else if ((minZone < zone) && (!isAmmoType(zone)) && (((isAmmoType(zone - 1)) && (move < chanceSidestep)) || ((this.animalSubMode[index] == 2) && (move < chanceRetreat)) || ((this.animalSubMode[index] == 1) && (move < chanceRetreatAlt))))
      {
        // Moving nearer passes when the previous zone feeds and the roll is under chanceSidestep,
        // or on a roll under chanceRetreat (running) or chanceRetreatAlt (walking).
        --zone;
        moved = true;
      }
    }
    if (moved)
    {
      this.animalPos[index][1] = GameScreen.distanceBands[zone];
      this.animalPos[index][0] = (this.animalPos[index][0] > 0 ? getRadius(index) : -getRadius(index));

      GameApp.mainScreen.reloadAnimal(index);
      return;
    }
    if (isLargeAnimal(id))
    {
      this.animalPos[index][2] = randomHealthFor(zone, id);
    }
  }

  /**
   * Marks the animal shot. The shot2 animation is chosen on a coin flip when the model has one,
   * then the screen is notified and same-row neighbours are startled.
   */
  private void startFleeing(int which, boolean force)
  {
    int id;
    if ((hasBone(id = this.animalType[which], 6)) && (coinFlip()))
    {
      setAnimation(which, 6, 0);
    }
    else
    {
      setAnimation(which, 1, 0);
    }
    setAnimRate(which, randomInt(49152, 65536));
    GameApp.mainScreen.onAnimalHit(which, force);
    this.animalMode[which] = 1;
    this.animalSubMode[which] = 0;
    // A large animal is given a small downward velocity (-655, about -0.01), which mode 1 then
    // accelerates.
    if (isLargeAnimal(this.animalType[which]))
    {
      this.animalVel[which][2] = -655;
    }
    // Restarting alertTimer lets the cry play once more for this shot.
    this.alertTimer[which] = 0;

    // startle the other animals standing close by on the same row
    int scareDist = minSpacing;
    int x = this.animalPos[which][0];
    int y = this.animalPos[which][1];
    for (int i = 0; i < this.animalCount; i++)
    {
      if ((i != which) && (this.animalPos[i][1] == y) && (Math.abs(x - this.animalPos[i][0]) < scareDist))
      {
        reactToShot(i, false);
      }
    }
  }

  /**
   * Starts wandering at walking speed in the current direction, unless the animal has been shot.
   * The first behaviour change comes after 0 to 2.0.
   */
  private void startAttack(int which)
  {
    if (this.animalMode[which] != 1)
    {
      this.animalMode[which] = 2;
      this.animalSubMode[which] = 1;
      setBehavior(which, 2);
      this.modeTimer[which] = randomInt(0, 131072);
    }
  }

  /**
   * Runs toward the chosen edge at running speed, unless the animal has been shot.
   */
  private void startRun(int which, boolean toRight)
  {
    if (this.animalMode[which] != 1)
    {
      this.animalMode[which] = 3;
      this.animalSubMode[which] = 2;
      int radius = getRadius(which);
      this.targetX[which] = (toRight ? radius : -radius);
      setVelocity(which, toRight ? 1 : 0);
    }
  }

  /**
   * Puts the animal in mode 5 with the startled animation. update then decides whether it runs,
   * resumes wandering or holds.
   */
  private void startSettle(int which)
  {
    this.animalMode[which] = 5;
    this.animalSubMode[which] = 0;
    setAnimation(which, 5, 0);
  }

  /**
   * Alignment codes: 0 walk left, 1 walk right, 2 keep the current direction, 3 head toward x = 0,
   * 4 head away from x = 0, 5 random. Other values walk right.
   */
  private void setBehavior(int which, int alignment)
  {
    int id = this.animalType[which];
    boolean reverse = false;
    switch (alignment)
    {
    case 0:
      reverse = true;
      break;
    case 1:
      reverse = false;
      break;
    case 2:
      reverse = this.animalVel[which][0] < 0;
      break;
    case 3:
      reverse = this.animalPos[which][0] > 0;
      break;
    case 4:
      reverse = this.animalPos[which][0] < 0;
      break;
    case 5:
      reverse = coinFlip();
    }
    this.animalVel[which][0] = randomInt(this.walkSpeedMin[id], this.walkSpeedMax[id]);
    this.animalVel[which][1] = 0;
    this.animalVel[which][2] = 0;
    if (reverse)
    {
      this.animalVel[which][0] = (-this.animalVel[which][0]);
    }
    // Large animals also get a random vertical drift between -1.5 and 1.5.
    if (isLargeAnimal(id))
    {
      this.animalVel[which][2] = randomInt(-98304, 98304);
    }
  }

  /**
   * Uses the same alignment codes as setBehavior, with running speeds and no vertical drift.
   */
  private void setVelocity(int which, int alignment)
  {
    int id = this.animalType[which];
    boolean reverse = false;
    switch (alignment)
    {
    case 0:
      reverse = true;
      break;
    case 1:
      reverse = false;
      break;
    case 2:
      reverse = this.animalVel[which][0] < 0;
      break;
    case 3:
      reverse = this.animalPos[which][0] > 0;
      break;
    case 4:
      reverse = this.animalPos[which][0] < 0;
      break;
    case 5:
      reverse = coinFlip();
    }
    this.animalVel[which][0] = randomInt(this.runSpeedMin[id], this.runSpeedMax[id]);
    this.animalVel[which][1] = 0;
    this.animalVel[which][2] = 0;
    if (reverse)
    {
      this.animalVel[which][0] = (-this.animalVel[which][0]);
    }
  }

  public final void refillAmmo(int which)
  {
    this.ammo[which] = ammoCapacity[which];
  }

  /**
   * GameApp.score is the weapon index everywhere in this class. Switching clears the cooldown but
   * not a reload in progress.
   */
  public final void setWeapon(int id)
  {
    GameApp.score = id;
    this.fireCooldown = 0;
  }

  /**
   * A shot needs the cooldown and reload both at zero and a round in the current weapon.
   */
  public final boolean canFire()
  {
    return (this.fireCooldown == 0) && (this.reloadTimer == 0) && (this.ammo[GameApp.score] > 0);
  }

  public final void fire()
  {
    this.fireCooldown = fireInterval(GameApp.score);
    this.fireCooldownMax = this.fireCooldown;

    this.ammo[GameApp.score] -= 1;
    if (this.ammo[GameApp.score] <= 0)
    {
      // An empty magazine starts the reload. 1000 times 66 gives 66000, about 1.0.
      this.reloadTimer = (reloadDuration[GameApp.score] * 66);
      this.reloadMax = this.reloadTimer;
      GameApp.mainScreen.showNotice();
    }
  }

  public final boolean isReloading()
  {
    return this.reloadTimer > 0;
  }

  /**
   * Goes from 0 to 65536 as the reload runs down. With half the time left it returns 32768.
   */
  public final int getReloadProgress()
  {
    return 65536 - (int)(((long) this.reloadTimer << 16) / this.reloadMax);
  }

  /**
   * Measures the elapsed cooldown capped at the smaller of the interval and 0.25. For the rifle
   * (1.2) the bar fills during the first 0.25 and then stays full.
   */
  public final int getFireProgress()
  {
    int cooldown = this.fireCooldownMax - this.fireCooldown;
    int max = fireInterval(GameApp.score) < maxDelay ? fireInterval(GameApp.score) : maxDelay;
    return (int)(((long) (cooldown < max ? cooldown : max) << 16) / max);
  }

  /**
   * Fires one trigger pull. For weapon 1, the 8 pellets become 16, spread doubles to 78600 and
   * each pellet's damage becomes 2 times 3 = 6.
   */
  public final void tryShot(int screenX, int screenY)
  {
    int weapon = GameApp.score;
    int count = pelletCount[weapon];
    int scatter = weaponSpread[weapon] * 655;
    int baseDamage = shotCount[weapon];

    if (weapon == 1)
    {
      count <<= 1;
      scatter <<= 1;
      baseDamage *= 3;
    }

    boolean hit = false;boolean critical = false;
    for (int shot = 0; shot < count; shot++)
    {
      int x = screenX;
      int y = screenY;
      // Pellets are offset by a random angle and distance. The second lookup is offset by a
      // quarter of the angle range, and each component is scaled to pixels through jitterX and
      // jitterY.
      if (scatter != 0)
      {
        // spread the pellet around the aim point by a random angle and distance
        int angle = randomInt(0, 16777215);
        int deviation = randomInt(0, scatter);
        if (GameApp.score == 1)
        {
          // The shift applies to the sum, (scatter + 65536) >> 1. For weapon 1 that caps deviation
          // at (78600 + 65536) / 2 = 72068.
          deviation = randomInt(0, scatter + 65536 >> 1);
        }
        int sin = FixedPoint.sinLut(angle);
        int dx = ((deviation ^ sin) & 0x8000000) != 0 ? -(int) ((long) (-deviation) * sin >> 16) : (int) ((long) deviation * sin >> 16);
        x = screenX + (dx * jitterX < 0 ? -(-(dx * jitterX) >> 16) : dx * jitterX >> 16);
        int cos = FixedPoint.sinLut(angle + 4194304);
        int dy = ((deviation ^ cos) & 0x8000000) != 0 ? -(int) ((long) (-deviation) * cos >> 16) : (int) ((long) deviation * cos >> 16);
        y = screenY + (dy * jitterY < 0 ? -(-(dy * jitterY) >> 16) : dy * jitterY >> 16);
      }
      // Code 0 means an animal was struck, with hitIndex, hitFrame and hitSlot filled in. Codes -1
      // and 1 fall through to the prop check, and any other code does nothing.
      GameScreen.hitResult = GameApp.mainScreen.findTarget(x, y);
      if ((GameScreen.hitResult != -1) && (GameScreen.hitResult != 1))
      {
        if (GameScreen.hitResult == 0)
        {
          int target = GameScreen.hitIndex;
          int bone = GameScreen.hitFrame;
          hit = true;
          GameScreen.effects.spawn(3, x, y, GameScreen.hitSlot);
          // An animal already shot takes no further damage. The impact effect still appears.
          if (this.animalMode[target] != 1)
          {
            int me_animal = this.animalType[target];
            String msg;
            int damage = baseDamage;
            // Head, bone 999 and neck hits kill outright, except for weapon 1, which doubles
            // damage. Limb hits halve it. Each pellet starts from the weapon's damage.
            if (bone == headBones[me_animal])
            {
              critical = true;
              if (GameApp.score == 1)
              {
                damage <<= 1;
              }
              else
              {
                damage = this.health[target];
              }
              msg = "" + MultiLingual.get(109) + "";
            }
            else if (bone == 999)
            {
              if (GameApp.score == 1)
              {
                damage <<= 1;
              }
              else
              {
                damage = this.health[target];
              }
              msg = "" + MultiLingual.get(108) + "";
            }
            else if (bone == neckBones[me_animal])
            {
              if (GameApp.score == 1)
              {
                damage <<= 1;
              }
              else
              {
                damage = this.health[target];
              }
              msg = "" + MultiLingual.get(107) + "";
            }
            else if (bone == bodyBones[me_animal])
            {
              msg = "" + MultiLingual.get(110) + "";
            }
            else
            {
              damage >>= 1;
              msg = "" + MultiLingual.get(111) + "";
            }

            this.health[target] -= damage;
            // Large animals die from any hit, whatever the bone.
            if (isLargeAnimal(me_animal))
            {
              this.health[target] = 0;
            }
            int remaining = this.health[target];
            // Health as a percentage of the type's maximum chooses the caption: remaining 30 of 40
            // gives 75, which is not above 75, so caption 113 is used.
            int hp = remaining * 100 / this.healthMax[this.animalType[target]];
            GameScreen.showCaption(msg, remaining <= 0 ? "" + MultiLingual.get(116) + ""
                : hp > 75 ? "" + MultiLingual.get(112) + ""
                : hp > 50 ? "" + MultiLingual.get(113) + ""
                : hp > 25 ? "" + MultiLingual.get(114) + ""
                : "" + MultiLingual.get(115) + "");

            if (this.health[target] <= 0)
            {
              this.health[target] = 0;
              if (this.animalMode[target] != 1)
              {
                if (MainMenuScreen.playMode == 0)
                {
                  int event = GameScreen.timeLimit;
                  int n;
                  // A kill within 6000 of timeLimit after the previous one steps the multiplier
                  // from 1 to 2, then by 2 each time while it is below 10.
                  if (((n = this.lastEvent) != 0) && (n - event < 6000) && (this.speedMultiplier < 10))
                  {
                    if (this.speedMultiplier == 1)
                      ++this.speedMultiplier;
                    else {
                      this.speedMultiplier += 2;
                    }
                  }

                  this.lastEvent = event;
                }

                startFleeing(target, true);
                if (1 == MainMenuScreen.playMode)
                {
                  GameSequence.recordTime(critical);
                }
                // A kill ends the pellet loop, so the remaining pellets of this pull are not
                // resolved.
                break;
              }
            }
            else
            {
              // A hit that does not kill only startles or sends the animal running, through
              // reactToShot.
              reactToShot(target, false);
            }
          }
        }
      }
      else if (GameScreen.hitSlot != -1)
      {
        // The prop's x is read from animalHitAreas at the struck zone and hitIndex.
        GameScreen.effects.spawn(4, x, y, GameScreen.hitSlot);
        int zone = GameScreen.hitSlot;
        // A miss that lands on a row startles animals on that row within 4.0 units of the prop hit.
        int minDist = scareDistance;

        for (int i = 0; i < this.animalCount; i++)
        {
          if ((GameScreen.getAnimalZone(this.animalPos[i]) == zone) && (Math.abs(GameScreen.animalHitAreas[zone][GameScreen.hitIndex][0] - this.animalPos[i][0]) < minDist))
          {
            this.reactToShot(i, false);
          }
        }
      }
      else
      {
        // Slot 2 is passed for a pellet that struck nothing.
        GameScreen.effects.spawn(4, x, y, 2);
      }
    }

    if (MainMenuScreen.playMode == 0)
    {
      if (hit)
      {
        // Both streaks change only in play mode 0, once per trigger pull, not per pellet.
        ++this.missStreak;
        if (critical)
        {
          ++this.hitStreak;
          if (this.hitStreak == 1)
          {
          }
        }
        else {
          this.hitStreak = 0; }
      }
      else {
        this.missStreak = 0; }
    }
    // Play mode 1 counts every pull, and the pulls that hit an animal, in GameSequence.
    if (1 == MainMenuScreen.playMode)
    {
      if (hit)
      {
        ++GameSequence.itemsFound;
      }
      ++GameSequence.totalItems;
    }
  }

  /**
   * Large animals ignore the shot. Only modes 2, 4, 11 and 12 react: an animal that was grazing
   * (animation 3 or 4) is startled, and any other keeps running in its current direction.
   */
  private void reactToShot(int index, boolean alternate)
  {
    int id = this.animalType[index];
    if (isLargeAnimal(id))
    {
      return;
    }
    switch (this.animalMode[index])
    {
    case 2:
    case 4:
    case 11:
    case 12:
      if ((this.lastShotType[index] == 3) || (this.lastShotType[index] == 4))
      {
        startSettle(index);
      }
      else
        startRun(index, this.animalVel[index][0] >= 0);
    }
  }

  /**
   * Every small animal that is neither startled nor shot is startled. With scareAll set, mode 5
   * sends each into the mode-13 hold, which releases them all together.
   */
  public final void scatterAll()
  {
    this.scareAll = true;
    for (int i = 0; i < this.animalCount; i++)
    {
      if ((this.animalMode[i] != 5) && (this.animalMode[i] != 1) && (!isLargeAnimal(this.animalType[i])))
      {
        startSettle(i);
      }
    }
  }

  /**
   * Localized animal name for types 0 to 9, and an empty string for any other id.
   */
  public static String getAnimalName(int id)
  {
    switch (id)
    {
    case 0:
      return "" + MultiLingual.get(80) + "";
    case 1:
      return "" + MultiLingual.get(81) + "";
    case 2:
      return "" + MultiLingual.get(82) + "";
    case 3:
      return "" + MultiLingual.get(83) + "";
    case 4:
      return "" + MultiLingual.get(84) + "";
    case 5:
      return "" + MultiLingual.get(85) + "";
    case 6:
      return "" + MultiLingual.get(86) + "";
    case 7:
      return "" + MultiLingual.get(87) + "";
    case 8:
      return "" + MultiLingual.get(88) + "";
    case 9:
      return "" + MultiLingual.get(89) + "";
    }
    return "";
  }
}
