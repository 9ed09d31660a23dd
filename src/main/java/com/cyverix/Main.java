/*
 * Parses command-line options, opens a GLFW window with an OpenGL 3.3 core context, builds the
 * game subsystems and restores the saved level before running the frame loop. Each frame polls
 * input, lets the bot steer in headless mode, steps the simulation unless paused, renders, swaps
 * and hands the frame to the recorder. The simulation turns mouse and key state into look, hotbar,
 * mining and placing changes, and moves dropped items and chip particles kept as raw double
 * arrays. On exit it stops any clip, writes level.json and the world, frees resources and prints
 * the clip and shot paths.
 */
package com.cyverix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

/**
 * Holds all shared game state as plain fields: GLFW callbacks write input and size into them, and
 * the bot receives this instance each frame in headless mode.
 */
public class Main {

    // window + subsystems
    long win; int fbw=1280, fbh=720;
    World world; Player player = new Player(); Input input = new Input();
    Renderer renderer; Hud hud; Sound sound; Recorder recorder; StreamState stream; Textures textures; DayNight day;
    File worldDir, streamDir;
    // mining state
    double breakDamage; int breakStage=-1; int lastTx=Integer.MIN_VALUE, lastTy, lastTz; double swingTimer=0, cooldown=0;
    // entities (simple arrays)
    final List<double[]> items = new ArrayList<>();    // x,y,z,vx,vy,vz,type,spin,age
    /**
     * Particle life in p[6] counts down in seconds and the particle is dropped at zero or below;
     * r, g, b are the block tint varied by up to 20 percent either way.
     */
    final List<double[]> parts = new ArrayList<>();    // x,y,z,vx,vy,vz,life,r,g,b
    // ui state
    boolean paused=false, cinematic=false; double cinAngle=0, cinPitch=-22, cinRadius=6; Vector3d cinEye = new Vector3d();
    // perf
    double fps=60; int fpsFrames=0; double fpsAcc=0;

    // headless/bot
    boolean headless=false; String shotPath=null; double recordSecs=0; int runFrames=-1; double stopAfter=-1;
    /**
     * A fraction of one day cycle, scaled by day.cycle after the level loads; -1 means no
     * override.
     */
    double startDaytime=-1;
    Bot bot;

    public static void main(String[] args) { new Main().run(args); }

    void run(String[] args) {
        long seed = new Random().nextLong(); String worldName="world"; boolean seedGiven=false;
        // Each option reads its value with ++i, and --size reads two, so an option missing its
        // value throws; unknown arguments are skipped.
        for (int i=0;i<args.length;i++) {
            switch (args[i]) {
                case "--seed" -> { seed = Long.parseLong(args[++i]); seedGiven=true; }
                case "--world" -> worldName = args[++i];
                case "--screenshot" -> { shotPath = args[++i]; headless=true; }
                case "--record" -> { recordSecs = Double.parseDouble(args[++i]); headless=true; }
                case "--frames" -> runFrames = Integer.parseInt(args[++i]);
                case "--size" -> { fbw=Integer.parseInt(args[++i]); fbh=Integer.parseInt(args[++i]); }
                case "--seconds" -> stopAfter = Double.parseDouble(args[++i]);
                case "--daytime" -> startDaytime = Double.parseDouble(args[++i]);
            }
        }
        // The base directory comes from the cairn.dir system property and otherwise is the working
        // directory.
        File base = new File(System.getProperty("cairn.dir", "."));
        worldDir = new File(base, "saves/" + worldName);
        // A saved world keeps its seed unless --seed is given. It is read as a long: num() goes
        // through a double and would lose the low digits.
        File level = new File(worldDir, "level.json");
        if (!seedGiven && level.exists()) {
            // The 7 skips the seven characters of "seed": and the number ends at the next comma,
            // which holds because saveLevel writes the seed first. Any parse failure is reported
            // and the random seed is kept.
            try { String s = Files.readString(level.toPath()); int i = s.indexOf("\"seed\":") + 7;
                seed = Long.parseLong(s.substring(i, s.indexOf(',', i))); }
            catch (Exception e) { System.err.println("load level: " + e); }
        }
        streamDir = new File(base, "stream");
        File shotsDir = new File(base, "captures");
        // The window and its GL context are set up before the subsystems that use them.
        initWindow();
        textures = new Textures();
        renderer = new Renderer(textures);
        hud = new Hud(renderer.atlasTexId());
        sound = new Sound();
        recorder = new Recorder(shotsDir);
        stream = new StreamState(streamDir);
        writeOverlay();
        world = new World(seed, worldDir, 6);
        day = new DayNight(0.20);
        // Runs after day and stream exist because it writes into both; the --daytime override
        // comes next so it wins over the saved time.
        loadLevel();
        if (startDaytime >= 0) day.time = startDaytime * day.cycle;
        // A zero position means no level was loaded (num returns 0 for missing keys), so the
        // player spawns at column 8,8 just above the surface.
        if (player.pos.lengthSquared()==0) { player.pos.set(8.5, world.surfaceY(8,8)+0.2, 8.5); }
        // update() calls this with 3 each frame; here 400 is passed once before the first frame.
        world.update((int)player.pos.x,(int)player.pos.z, 400);
        // The clip starts before the loop so a --record run is captured from its first frame.
        if (headless) { bot = new Bot(); if (recordSecs>0) recorder.toggleClip(fbw,fbh); }

        loop();

        // The clip is stopped before saving and the window is destroyed only after the GL-backed
        // resources are disposed.
        if (recorder.recording) recorder.stopClip();
        saveLevel();
        try { world.saveAll(); } catch (IOException e){ System.err.println("save world: " + e); }
        sound.dispose(); recorder.dispose(); hud.dispose(); textures.free();
        glfwDestroyWindow(win); glfwTerminate();
        // The CLIP= and SHOT= lines give scripts the absolute output paths.
        if (recorder.lastClip!=null) System.out.println("CLIP=" + recorder.lastClip.getAbsolutePath());
        if (recorder.lastShot!=null) System.out.println("SHOT=" + recorder.lastShot.getAbsolutePath());
    }

    // ---- window & callbacks ----
    void initWindow() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) throw new IllegalStateException("GLFW init failed");
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        glfwWindowHint(GLFW_RESIZABLE, GLFW_TRUE);
        win = glfwCreateWindow(fbw, fbh, "Cairn", 0, 0);
        if (win==0) throw new RuntimeException("window creation failed");
        glfwMakeContextCurrent(win);
        // Vsync is off when headless so frames are not held to the display rate; headless is
        // already set because arguments are parsed before this call.
        glfwSwapInterval(headless ? 0 : 1);
        GL.createCapabilities();
        int[] wArr=new int[1], hArr=new int[1];
        // The framebuffer can be larger than the window on high-DPI displays, so the real pixel
        // size replaces the requested one.
        glfwGetFramebufferSize(win, wArr, hArr); fbw=wArr[0]; fbh=hArr[0];

        // Every key event goes to Input, but only GLFW_PRESS reaches onKeyPress, so key repeats
        // never toggle anything twice.
        glfwSetKeyCallback(win, (w,key,sc,act,mods) -> { input.onKey(key,act);
            if (act==GLFW_PRESS) onKeyPress(key); });
        glfwSetMouseButtonCallback(win, (w,btn,act,mods) -> input.onMouseButton(btn,act));
        glfwSetScrollCallback(win, (w,dx,dy) -> input.onScroll(dy));
        // A one-slot array lets the lambda keep the last cursor position; NaN marks "no previous
        // event" so the first report causes no jump. The position is tracked even while
        // uncaptured, so capturing again does not jump either.
        double[] last = {Double.NaN,Double.NaN};
        glfwSetCursorPosCallback(win, (w,x,y) -> {
            if (!Double.isNaN(last[0]) && input.mouseCaptured) input.onCursor(x-last[0], y-last[1]);
            last[0]=x; last[1]=y; });
        // Sizes are clamped to at least 1 so a minimized window never gives a zero height to the
        // aspect-ratio division in render.
        glfwSetFramebufferSizeCallback(win, (w,ww,hh) -> { fbw=Math.max(1,ww); fbh=Math.max(1,hh); });

        if (!headless) glfwSetInputMode(win, GLFW_CURSOR, GLFW_CURSOR_DISABLED);
        glEnable(GL_DEPTH_TEST); glDisable(GL_CULL_FACE);
    }

    void onKeyPress(int key) {
        // Pausing releases the cursor and unpausing captures it again, keeping mouseCaptured and
        // the GLFW cursor mode in step.
        if (key==GLFW_KEY_ESCAPE) { paused=!paused; input.mouseCaptured=!paused;
            glfwSetInputMode(win, GLFW_CURSOR, paused?GLFW_CURSOR_NORMAL:GLFW_CURSOR_DISABLED); }
        if (key==GLFW_KEY_F5) player.flying=!player.flying;
        if (key==GLFW_KEY_F2) { File f = recorder.screenshot(fbw,fbh); System.out.println("photo " + f.getName()); }
        if (key==GLFW_KEY_F9) recorder.toggleClip(fbw,fbh);
        if (key==GLFW_KEY_F8) cinematic=!cinematic;
        // Keys 1 to 9 select slots 0 to 8 and key 0 selects slot 9, giving ten slots.
        if (key>=GLFW_KEY_1 && key<=GLFW_KEY_9) player.sel=key-GLFW_KEY_1;
        if (key==GLFW_KEY_0) player.sel=9;
    }

    // ---- main loop ----
    void loop() {
        double prev = glfwGetTime(); int frame=0;
        while (!glfwWindowShouldClose(win)) {
            // dt is capped at 0.1 s, so a 0.5 s stall advances the simulation by only 0.1 s.
            double now = glfwGetTime(); double dt = Math.min(0.1, now-prev); prev=now;
            glfwPollEvents();
            // The bot drives before update so its input is used in the same frame.
            if (headless && bot!=null) bot.drive(this, dt);
            // Rendering continues while paused; only the simulation stops.
            if (!paused) update(dt);
            render(dt);
            glfwSwapBuffers(win);
            recorder.capture(fbw,fbh,dt);
            // Called after every reader of this frame's input, including render.
            input.endFrame();
            frame++; fpsFrames++; fpsAcc+=dt;
            // FPS is averaged over windows of at least 0.5 s: 31 frames in 0.51 s gives about
            // 60.8.
            if (fpsAcc>=0.5){ fps=fpsFrames/fpsAcc; fpsFrames=0; fpsAcc=0; }
            // headless stop conditions
            if (headless) {
                double e = bot!=null ? bot.elapsed : 0;
                if (recordSecs>0 && recorder.recSeconds>=recordSecs) break;
                // In a screenshot-only run the shot is taken once the bot has run 1.5 s with the
                // crack at stage 6 or more, or at 4.5 s regardless; && binds tighter than ||.
                if (recordSecs==0 && shotPath!=null && (e>=1.5 && breakStage>=6 || e>=4.5)) {
                    File f = recorder.screenshot(fbw,fbh);
                    try { copy(f, new File(shotPath)); } catch (IOException ex){ System.err.println(ex); }
                    break;
                }
                if (runFrames>0 && frame>=runFrames) break;
            }
            // stopAfter is compared with GLFW time since initialization and applies in windowed
            // mode too.
            if (stopAfter>0 && now>stopAfter) break;
        }
        // With both --record and --screenshot, the shot is taken after the recording ends.
        if (headless && shotPath!=null && recordSecs>0){
            File f = recorder.screenshot(fbw,fbh);
            try { copy(f, new File(shotPath)); } catch (IOException e){ System.err.println(e); }
        }
    }

    // ---- simulation ----
    void update(double dt) {
        if (input.mouseCaptured) {
            float sens = 0.12f;
            player.yaw  += input.mdx*sens;
            player.pitch -= input.mdy*sens;
            // Pitch stays within ±89.5 degrees so the look direction never lines up with the
            // (0,1,0) up vector that lookAt uses.
            player.pitch = Math.max(-89.5f, Math.min(89.5f, player.pitch));
        }
        // A positive scroll moves to the previous slot and +10 before %10 wraps it: slot 0 with
        // scroll +1 gives (0-1+10)%10 = 9.
        if (input.scroll != 0) player.sel = ((int)(player.sel - Math.signum(input.scroll))+10)%10;

        player.update(dt, input, world);
        day.update(dt);
        // Math.floor maps negative coordinates to the correct column: -0.5 gives -1, whereas a
        // cast gives 0.
        world.update((int)Math.floor(player.pos.x),(int)Math.floor(player.pos.z),3);
        sound.updateMusic(dt);

        mining(dt);
        placing();
        updateEntities(dt);
        stream.update(dt, world, player, day, player.held(), fps, recorder.recording);

        if (cinematic) updateCinematic(dt);
    }

    /**
     * Damage grows by 20 per second against a need of hardness*30, so a block takes hardness*1.5
     * s. With hardness 2, need is 60, and after 1.5 s damage is 30, giving stage floor(30/60*10) =
     * 5. The crack stage is capped at 9 and stays -1 when not mining.
     */
    void mining(double dt) {
        if (cooldown>0) cooldown-=dt;
        boolean active = input.leftDown && player.hasTarget && cooldown<=0 && !paused;
        if (active) {
            int b = world.getBlock(player.tx,player.ty,player.tz);
            float hard = Blocks.HARDNESS[b];
            // Air (what breakBlock writes) or negative hardness never accumulates damage.
            if (b==Blocks.AIR || hard<0) { breakDamage=0; breakStage=-1; return; }
            // Switching to another block restarts the damage, and zeroing swingTimer makes the
            // first hit sound at once.
            if (player.tx!=lastTx||player.ty!=lastTy||player.tz!=lastTz){ breakDamage=0; swingTimer=0; lastTx=player.tx; lastTy=player.ty; lastTz=player.tz; }
            double toolSpeed = 1.0;
            breakDamage += toolSpeed * (dt*20.0);
            double need = hard*30.0;
            breakStage = (int)Math.min(9, Math.floor(breakDamage/need*10.0));
            swingTimer -= dt;
            if (swingTimer<=0) { sound.playMaterial(b, Sound.Ev.HIT); spawnChips(b, player.tx,player.ty,player.tz, 3); swingTimer=0.30; }
            // After a break, a 0.3 s cooldown blocks mining, and resetting lastTx makes the next
            // block count as a new target.
            if (breakDamage>=need) { breakBlock(player.tx,player.ty,player.tz,b); cooldown=0.30; breakDamage=0; breakStage=-1; lastTx=Integer.MIN_VALUE; }
        } else { breakDamage=0; breakStage=-1; if(!input.leftDown) lastTx=Integer.MIN_VALUE; }
    }

    void breakBlock(int x,int y,int z,int b) {
        world.setBlock(x,y,z,Blocks.AIR);
        sound.playMaterial(b, Sound.Ev.BREAK);
        spawnChips(b, x,y,z, 14);
        // Drops one item of the broken block's type with 2.2 to 3.2 upward speed, up to 0.7
        // sideways, a random spin and age 0.
        items.add(new double[]{x+0.5,y+0.25,z+0.5,(Math.random()-0.5)*1.4,2.2+Math.random(),(Math.random()-0.5)*1.4,b,Math.random()*6,0});
        stream.blocksMined++;
    }

    void placing() {
        // rightJust fires once per click, so holding the button places a single block.
        if (input.rightJust && player.hasTarget && !paused) {
            int px=player.px,py=player.py,pz=player.pz;
            // Integer.MIN_VALUE in px means there is no face to place against.
            if (px==Integer.MIN_VALUE) return;
            int held = player.held();
            if (player.counts[player.sel]<=0) return;
            if (player.canPlaceAt(world,px,py,pz)) {
                world.setBlock(px,py,pz,held);
                sound.playMaterial(held, Sound.Ev.PLACE);
                // The count is taken only when the placement succeeds.
                player.counts[player.sel]--;
                stream.blocksPlaced++;
            }
        }
    }

    void spawnChips(int block,int x,int y,int z,int n) {
        int tint = Blocks.TINT[block];
        // Unpacks 0xRRGGBB into 0..1 channels: 0x7F3300 gives r≈0.498, g=0.2, b=0.
        float r=((tint>>16)&0xff)/255f, g=((tint>>8)&0xff)/255f, b=(tint&0xff)/255f;
        for (int i=0;i<n;i++){
            double vx=(Math.random()-0.5)*2.4, vy=Math.random()*3.0+0.6, vz=(Math.random()-0.5)*2.4;
            // Each chip starts up to half a block from the block centre and lives 0.5 to 0.9 s.
            parts.add(new double[]{x+0.5+(Math.random()-0.5),y+0.5+(Math.random()-0.5),z+0.5+(Math.random()-0.5),vx,vy,vz,0.5+Math.random()*0.4,
                    r*(0.8+Math.random()*0.4), g*(0.8+Math.random()*0.4), b*(0.8+Math.random()*0.4)});
            // The check comes after the add, so each call still adds at least one chip and the
            // list stops growing within that call once it passes 1200.
            if (parts.size()>1200) break;
        }
    }

    void updateEntities(double dt) {
        Vector3d eye = player.eye();
        for (var it = items.iterator(); it.hasNext();) {
            double[] e = it.next();
            e[8]+=dt; e[7]+=dt*2.5; // spin
            // gravity
            e[4]-=14*dt;
            // ground
            int gy=(int)Math.floor(e[1]-0.15);
            int bb = world.getBlock((int)Math.floor(e[0]),gy,(int)Math.floor(e[2]));
            if (bb!=Blocks.AIR && Blocks.SOLID[bb] && e[4]<0){ e[4]=0; e[1]=gy+1+0.15; e[3]*=0.6; e[5]*=0.6; }
            // magnet to player
            double dx=eye.x-e[0], dy=player.pos.y+0.5-e[1], dz=eye.z-e[2];
            double dist=Math.sqrt(dx*dx+dy*dy+dz*dz);
            // Items younger than 0.5 s are not attracted, so a fresh drop flies out first. The
            // pull is 6/max(0.3,dist): at distance 1 each second adds 6 times the offset to
            // velocity.
            if (e[8]>0.5 && dist<1.7){
                double pull=6.0/Math.max(0.3,dist);
                e[3]+=dx*pull*dt; e[4]+=dy*pull*dt; e[5]+=dz*pull*dt;
            }
            e[0]+=e[3]*dt; e[1]+=e[4]*dt; e[2]+=e[5]*dt;
            // Pickup uses the distance measured before this step's move.
            if (e[8]>0.5 && dist<0.65){
                player.give((int)e[6]); sound.play(Blocks.Sound.NONE, Sound.Ev.PICKUP, 1f);
                sound.play(Blocks.SND[(int)e[6]], Sound.Ev.PICKUP, 1.4f);
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                it.remove();
            }
        }
        for (var it = parts.iterator(); it.hasNext();) {
            // Particles fall with 12 units/s² of gravity, against 14 for items, and have no ground
            // collision.
            double[] p=it.next(); p[6]-=dt; if (p[6]<=0){ it.remove(); continue; }
            p[4]-=12*dt; p[0]+=p[3]*dt; p[1]+=p[4]*dt; p[2]+=p[5]*dt;
        }
    }

    /**
     * The camera target circles the eye at radius 6, 2.4 above it, at 0.18 rad/s (a lap in about
     * 35 s). cinEye eases toward it by min(1, dt*2.2) of the gap each frame, so it starts from the
     * origin and glides in.
     */
    void updateCinematic(double dt) {
        cinAngle += dt*0.18;
        Vector3d eye = player.eye();
        double tx = eye.x + Math.cos(cinAngle)*cinRadius;
        double tz = eye.z + Math.sin(cinAngle)*cinRadius;
        double ty = eye.y + 2.4;
        double s = Math.min(1, dt*2.2);
        cinEye.x += (tx-cinEye.x)*s; cinEye.y += (ty-cinEye.y)*s; cinEye.z += (tz-cinEye.z)*s;
    }

    // ---- render ----
    void render(double dt) {
        float[] sky = day.skyColor(); float[] fog = day.fogColor();
        renderer.beginFrame(fbw,fbh,sky);
        // 70 degree vertical field of view, with near 0.05 and far 320.
        Matrix4f proj = new Matrix4f().perspective((float)Math.toRadians(70), (float)fbw/fbh, 0.05f, 320f);
        Matrix4f view = new Matrix4f();
        // Until cinEye has left the origin, the normal first-person view is used even in cinematic
        // mode.
        if (cinematic && cinEye.lengthSquared()>0) {
            Vector3d e = player.eye();
            view.lookAt((float)cinEye.x,(float)cinEye.y,(float)cinEye.z, (float)e.x,(float)e.y,(float)e.z, 0,1,0);
        } else {
            Vector3d e = player.eye(); Vector3f d = player.lookDir();
            view.lookAt((float)e.x,(float)e.y,(float)e.z, (float)(e.x+d.x),(float)(e.y+d.y),(float)(e.z+d.z), 0,1,0);
        }
        // Fog ends half a chunk inside the render distance, measured in blocks.
        float fogEnd = (world.renderDistance - 0.5f) * Chunk.SX;
        renderer.drawWorld(world, view, proj, day.skyLight(), fog, fogEnd);

        // selection + crack
        if (player.hasTarget && !cinematic) {
            // The highlight and crack are hidden in cinematic mode.
            renderer.drawHighlight(player.tx,player.ty,player.tz);
            if (breakStage>=0) renderer.drawCrack(player.tx,player.ty,player.tz,breakStage);
        }
        // particles
        List<float[]> pv = new ArrayList<>(parts.size());
        // Particles become position plus colour floats; life and velocity are not passed on.
        for (double[] p : parts) pv.add(new float[]{(float)p[0],(float)p[1],(float)p[2],(float)p[7],(float)p[8],(float)p[9]});
        renderer.drawParticles(pv, 0.055f);
        // dropped items
        List<double[]> iv = new ArrayList<>(items.size());
        for (double[] e : items) {
            // Items bob 0.06 up and down at 3 rad per second of age and sit 0.12 above their
            // physics position.
            double bob = Math.sin(e[8]*3)*0.06;
            iv.add(new double[]{e[0], e[1]+0.12+bob, e[2], Blocks.TINT[(int)e[6]], e[7]});
        }
        renderer.drawItems(iv);

        // The HUD is drawn last, over the world.
        hud.begin(fbw,fbh);
        hud.draw(player, world, day, recorder, stream, fps, cinematic);
    }

    // ---- persistence ----
    void saveLevel() {
        // Fixed key order and Locale.US keep '.' as the decimal point, which num() and the seed
        // read in run depend on.
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(worldDir,"level.json")))) {
            worldDir.mkdirs();
            StringBuilder c = new StringBuilder();
            for (int i=0;i<10;i++){ if(i>0)c.append(","); c.append(player.counts[i]); }
            // The seed comes first and is followed by a comma, which the seed parser in run relies
            // on.
            w.printf(Locale.US,"{\"seed\":%d,\"time\":%.2f,\"x\":%.3f,\"y\":%.3f,\"z\":%.3f,\"yaw\":%.2f,\"pitch\":%.2f,\"sel\":%d,\"counts\":[%s],\"mined\":%d,\"placed\":%d}%n",
                world.seed, day.time, player.pos.x, player.pos.y, player.pos.z, player.yaw, player.pitch, player.sel,
                c.toString(), stream.blocksMined, stream.blocksPlaced);
            // PrintWriter keeps write errors to itself, so a full disk is only seen here.
            if (w.checkError()) throw new IOException("level.json not written");
        } catch (IOException e){ System.err.println("save level: " + e); }
    }

    /**
     * Keys that are missing load as 0; the ten slot counts are parsed from the counts array.
     */
    void loadLevel() {
        File f = new File(worldDir,"level.json"); if(!f.exists()) return;
        try {
            String s = new String(Files.readAllBytes(f.toPath()));
            player.pos.set(num(s,"x"),num(s,"y"),num(s,"z"));
            player.yaw=(float)num(s,"yaw"); player.pitch=(float)num(s,"pitch"); player.sel=(int)num(s,"sel");
            day.time=num(s,"time");
            stream.blocksMined=(int)num(s,"mined"); stream.blocksPlaced=(int)num(s,"placed");
            int idx = s.indexOf("\"counts\":[");
            // The 10 skips the ten characters of "counts":[ and the array ends at the next ']'.
            if (idx>=0){ String arr=s.substring(idx+10,s.indexOf(']',idx)); String[] parts=arr.split(",");
                for(int i=0;i<10&&i<parts.length;i++) player.counts[i]=Integer.parseInt(parts[i].trim()); }
        } catch (Exception e){ System.err.println("load level: " + e); }
    }
    /**
     * Skips the two quotes and colon after the key, then reads characters from -0123456789.eE;
     * "yaw":12.50, gives 12.5. A missing key or a bad number returns 0.
     */
    static double num(String s, String key){ int i=s.indexOf("\""+key+"\":"); if(i<0)return 0; i+=key.length()+3; int j=i;
        while(j<s.length() && "-0123456789.eE".indexOf(s.charAt(j))>=0) j++;
        try{return Double.parseDouble(s.substring(i,j));}catch(Exception e){return 0;} }

    void writeOverlay() {
        // Copies the bundled overlay page into the stream directory and overwrites it on each
        // launch; a missing resource is skipped and errors are ignored.
        try (InputStream in = Main.class.getResourceAsStream("/overlay.html")) {
            if (in!=null) Files.copy(in, new File(streamDir,"overlay.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e){}
    }

    /**
     * Creates the destination's parent directories first and overwrites any existing file.
     */
    static void copy(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) parent.mkdirs();
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
