/*
 * Hosts up to two tile collections inside one full-size RelativeLayout, with an optional
 * background page, and plays enter and exit animations over their tiles. The factory wraps its
 * data with defaults and builds an instance; attachTo must run before any collection is set,
 * because it allocates the two collection slots that every other method indexes through
 * currentIndex. fadeIn and fadeOutTo pick a per-tile animation by name, and each tile reports its
 * end through a shared listener or by a direct call when skipped. Once every tile has reported,
 * callAnimationEnded_delayed fires the show or disappear event and replays requests that were
 * queued while slot 0 was moving. Separately, a repeating TileAnimator advances every tile of slot
 * 0 on a timer.
 */
package led.gui;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import led.anim.AnimationEndListener;
import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedList;
import led.util.PathResolver;

/**
 * Factory side of the container; each instantiate call yields a separate TileContainerInstance,
 * which holds all runtime state.
 */
public class TileContainer extends BaseGUI {
    public TileContainer() {
    }

    @Override
    public Instance instantiate(LedData arg, Instance parent) {

        // addDefaults fills this list, and the incoming data is wrapped only when it added at
        // least one entry, so with no defaults the caller's data passes through unchanged.
        List<LedData> arr = new ArrayList<LedData>();
        addDefaults(arr);
        if (arr.size() != 0) {
            arg = arg.wrapList(arr);
        }

        TileContainerInstance ret = new TileContainerInstance(this, arg, parent);
        // initialize runs before the instance is returned, so callers never see an uninitialized
        // instance.
        ret.initialize();
        return ret;
    }

    /**
     * Runtime state of one container: the view, the two collection slots, animation bookkeeping
     * and the queue of deferred requests.
     */
    public static class TileContainerInstance extends BaseGUIInstance {

        /**
         * FIFO of requests that arrived while tilesMoving was true; it is drained in arrival order
         * by callAnimationEnded_delayed after each completed animation.
         */
        private Queue<TileContainerOperation> pendingOperations = new LinkedList<TileContainerOperation>();
        /**
         * Cache for the "BackgroundView" lookup; release clears it so a later attach looks the
         * view up again.
         */
        private PageHost cachedBackgroundView;
        /**
         * Selects which slot of tileCollections the fade methods, refresh, end counting and event
         * forwarding act on; setTileCollectionAt, fadeInAt and fadeOutAt change it, and it keeps
         * its value after those calls.
         */
        int currentIndex = 0;
        /**
         * Monitor for counting tile ends; release sets it to null so late reports are dropped, and
         * createView puts back a non-null value.
         */
        Integer animationLock = 0;
        /**
         * Number of tiles that have reported the end of the current animation; it is reset when a
         * fade starts and when it reaches the tile count.
         */
        int endedCount = 0;
        String lastName;
        /**
         * One deferred request: for FadeIn and FadeOut, collectionName carries the animation name,
         * while for SetTileCollectionName it carries the collection name.
         */
        private static class TileContainerOperation {
            public String collectionName;
            public ContainerOp kind;
            private static enum ContainerOp {
                FadeIn,
                FadeOut,
                SetTileCollectionName
            }
        }

        public TileContainerInstance(InstanceFactory factory, LedData data, Instance parent) {
            super(factory, data, parent);
        }

        /**
         * Lazy lookup: a null result is not cached, so the lookup repeats on each call until it
         * finds a view.
         */
        public PageHost getBackgroundView() {
            if (cachedBackgroundView == null) {
                cachedBackgroundView = (PageHost) getInstance("BackgroundView");
            }
            return cachedBackgroundView;
        }

        @Override
        public PathResolver.Match getMatchFor(String name) {
            // Only the name "BackgroundView" resolves here; every other name yields an empty
            // match.
            if ("BackgroundView".equals(name)) {
                return new PathResolver.SimpleMatch(getBackgroundView(), false);
            }
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
              // Children are the background view only, or an empty list; the tile collections are
              // not reported here.
              List<Object> ret = new ArrayList<Object>();
              if (getBackgroundView() != null) {
                  ret.add(getBackgroundView());
              }
              return ret;
        }

        @Override
        protected View createView() {
            // Restoring a non-null lock lets a view recreated after release count tile ends again.
            this.animationLock = 0;
            RelativeLayout ret = new RelativeLayout(GuiGlobals.getMainFrame().getContext());

            ret.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return ret;
        }

        @Override
        public void release() {
            // Child views are removed first, then every flag goes back to its attach-time value,
            // so a later attachTo starts from a clean state.
            if (view != null) {
                ((RelativeLayout) view).removeAllViews();
            }
            this.animating = false;
            this.tileCollections = null;
            this.tileCollectionName = null;
            this.tilesMoving = false;
            this.containerReady = false;
            this.collectionLoaded = false;
            this.backgroundShown = false;
            this.pendingName = null;
            this.lastName = null;
            this.fadingIn = false;
            this.fadingOut = false;
            // Drops every pending end callback posted by scheduleAnimationEnd, so no completion
            // runs against the cleared slots.
            endHandler.removeCallbacksAndMessages(null);
            // With the lock null, onTileAnimationEnded returns at once for animations still
            // finishing on detached tiles.
            this.animationLock = null;
            if (backgroundView != null) {
                backgroundView.release();
            }
            backgroundView = null;
            cachedBackgroundView = null;
            // Without a handler, scheduleTileAnimator posts nothing, so the TileAnimator loop
            // stops rescheduling after its next run.
            this.handler = null;
            this.tileAnimator = null;
            super.release();
        }

        @Override
        public void attachTo(PageHost host, ViewGroup group) {
            super.attachTo(host, group);
            // The base attach must run first because the code below uses view, which is the
            // RelativeLayout created by createView.
            registerSelfListener();

            // Each attach replaces both slots with empty ones, so collections set before a
            // re-attach are no longer referenced here.
            tileCollections = new TileCollection.TileCollectionInstance[2];
            tileCollections[0] = null;
            tileCollections[1] = null;

            tilesMoving = false;
            containerReady = false;
            collectionLoaded = false;
            animating = false;

            backgroundView = getBackgroundView();
            if (backgroundView != null) {
                // The background page attaches into this container's own layout and is then
                // stretched to fill it in both directions.
                backgroundView.attachTo(this,(ViewGroup) view);
                backgroundView.getPageView().setLayoutParams( new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }

        @Override
        void onBeforeUpdate() {

            // Only the background and the collection in the current slot are refreshed; the other
            // slot is left as is.
            PageHost bgv = this.getBackgroundView();
            if (bgv != null) {
                bgv.refresh();
            }
            if (tileCollections != null && tileCollections[this.currentIndex] != null) {
                tileCollections[this.currentIndex].refresh();
            }
        }

        ViewGroup getContainerGroup() {
            // Valid only once createView has run; before that view is null.
            return ((ViewGroup) (view));
        }

        /**
         * Slot 0 holds the main collection; slot 1 is detached and emptied by
         * callAnimationEnded_delayed after it finishes fading out.
         */
        TileCollection.TileCollectionInstance[] tileCollections;
        String tileCollectionName;
        /**
         * Set true when fadeIn starts and false when fadeOutTo starts, on attach and on release.
         */
        boolean animating;
        PageHost backgroundView;
        /**
         * True while a slot-0 animation runs; fade and replacement requests made meanwhile are
         * queued instead of run. Slot-1 animations never set it.
         */
        boolean tilesMoving;
        boolean containerReady;
        /**
         * Tell callAnimationEnded_delayed whether to fire DID_SHOW or DID_DISAPPEAR; each is
         * cleared once its event has fired.
         */
        boolean fadingIn, fadingOut;
        boolean collectionLoaded;
        boolean backgroundShown;
        String pendingName;
        /**
         * Created on the first setTileCollection; because it is non-null from then on, only one
         * TileAnimator loop is ever started per attach.
         */
        Handler handler;
        TileAnimator tileAnimator;

        // Periodically advances every tile of the first collection, then reschedules itself.
        class TileAnimator implements Runnable {
            @Override
            public void run() {
                try {
                    // Always reads slot 0, whatever currentIndex is; if slot 0 is empty the
                    // resulting exception is caught below and the loop still reschedules.
                    LedList.ValueList<TileView.TileViewInstance> inst = tileCollections[0].getTiles();
                    for (int i = 0; i < inst.size(); i++) {
                        TileView.TileViewInstance cur = inst.get(i);
                        // Each autoAdvance runs inside its own runtime stack call, ended in
                        // finally so the runtime stack stays balanced even when the tile throws.
                        Context2 c2 = getRuntime().beginStackCall(LedData.empty(), true);
                        try {
                            cur.autoAdvance();
                        } finally {
                             getRuntime().endStackCall(c2);
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.getInstance().error("TileContainer", "TileAnimator exception!");
                }
                finally {
                    // Rescheduling in finally keeps the loop alive after a failure; the interval
                    // is GuiGlobals.timeoutMs.
                    scheduleTileAnimator();
                }
            }
        }

        void setTileCollectionAt(String name, int index) {
            // The index is set before the call and stays set afterwards, so later fades without an
            // index also target this slot.
            this.currentIndex = index;
            setTileCollection(name);
        }

        void setTileCollection(String name) {
            LogSink log = AppLogger.getInstance();
            log.debug("TileContainer", "setTileCollection: " + name);
            // Null or empty names are ignored and leave the slot untouched.
            if (name == null || name.isEmpty()) {
                return;
            }

            // Computed before the slot is replaced; it decides both whether the old collection is
            // detached and whether the automatic fade-in runs.
            boolean first = tileCollections[this.currentIndex] == null;
            if (!first) {
                log.debug("TileContainer", "do setTileCollection - not first time");
                if (tilesMoving) {
                    log.debug("TileContainer", "do setTileCollection - tiles moving");
                    TileContainerOperation op = new TileContainerOperation();
                    op.collectionName = name;
                    op.kind = TileContainerOperation.ContainerOp.SetTileCollectionName;
                    // Replacing an occupied slot mid-animation is deferred until
                    // callAnimationEnded_delayed replays it; the first fill of an empty slot is
                    // never deferred.
                    pendingOperations.add(op);
                    return;
                }
                log.debug("TC", "do setTileCollection - disconnecting");
                log.debug("TC", "before disconnect");
                // The previous collection is detached before the new one is attached in the same
                // slot.
                this.tileCollections[this.currentIndex].detach();
                log.debug("TC", "after disconnect");
            }

            log.debug("TC", "---------------------------" + name);
            Instance inst = findSource(name);
            // An inflated wrapper is unwrapped to the collection it inflated; any other source is
            // used as the collection directly.
            if (inst instanceof InflateIGUI.InflatedInstance) {
                InflateIGUI.InflatedInstance i = (InflateIGUI.InflatedInstance) inst;
                this.tileCollections[this.currentIndex] = (TileCollection.TileCollectionInstance) i.getInflated();
            } else {
                this.tileCollections[this.currentIndex] = (TileCollection.TileCollectionInstance) inst;
            }

            log.debug("TileContainer", "updateContent");
            this.tileCollections[this.currentIndex].attachTo(this);
            // Refreshing right after attach gives the tiles their content before the fade-in below
            // measures their positions.
            this.tileCollections[this.currentIndex].refresh();

            // Only the first fill of a slot other than 1 starts the automatic FadeInLand; slot 1
            // gets no automatic fade.
            if (first  && this.currentIndex != 1) {
                fadeIn("FadeInLand");
            }
            if (this.handler == null) {
                // A Handler built with no arguments binds to the current thread's looper, so the
                // first collection must be set from a looper thread such as the UI thread.
                this.handler = new Handler();
                this.tileAnimator = new TileAnimator();
                this.scheduleTileAnimator();
            }
        }

        void scheduleTileAnimator() {
            if (this.handler != null) {
                // Posts nothing once release has cleared the handler.
                this.handler.postDelayed(this.tileAnimator, GuiGlobals.timeoutMs);
            }
        }
        /**
         * Milliseconds per unit of normalized position; the staggered animations multiply a
         * position score by this to get each tile's start offset.
         */
        double staggerDelay = 50.0;
        /**
         * Added to the score in FadeInLand and FadeOutLevitate, so even the first tile waits a
         * little: 0.01 × 50 = 0.5 ms, truncated to 0.
         */
        double staggerOffset = .01;
        /**
         * Duration in milliseconds of every tile animation set.
         */
        int animationDuration = 300;
        boolean animationsEnabled = true;

        /**
         * Returns the center in window coordinates; the half sizes use integer division before
         * becoming floats, so a width of 101 gives 50. A view at window (40,100) sized 200×80
         * yields (140,140).
         */
        private int[] getViewCenter(View v) {
            float w = v.getWidth() / 2;
            float h = v.getHeight() / 2;
            int[] points = new int[2];
            v.getLocationInWindow(points);
            points[0] = (int) (w + points[0]);
            points[1] = (int) (h + points[1]);
            return points;
        }

        /**
         * Each tile flies in toward its own place from a point 200 px out along its direction from
         * the container center, fading in. Horizontal distance is weighted 20 and vertical 2
         * before normalizing, so the start point leans strongly sideways.
         */
        private void fadeInScale()
        {
            int[] wcenter = getViewCenter(view);
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.clearTransitioning();
                View track = i.getPageView();
                // A tile with no view or with GONE visibility reports its end at once, so the
                // count still reaches the collection size.
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                AlphaAnimation an1 = new AlphaAnimation(0, 1);
                int[] vcenter = getViewCenter(track);
                float dx = (vcenter[0] - wcenter[0]) * 20;
                float dy = (vcenter[1] - wcenter[1]) * 2;

                float factor = 0;
                if (dx != 0 || dy != 0)
                 {
                    // Example: a tile 100 px right of and 50 px below the center gives dx = 2000
                    // and dy = 100; the length is about 2002.5 and factor is about 0.0999, so the
                    // tile starts about 199.8 px right and 10 px down.
                    double mag = 200.0 / Math.sqrt(dx * dx + dy * dy);
                    factor = (float) mag;
                }
                float startx = dx * factor;
                float starty = dy * factor;
                // A zero component, for a tile on a center line, is replaced by half the screen
                // size in the negative direction, so the tile comes from the left or top instead.
                if (startx == 0) {
                    startx = - GuiGlobals.getScreenSize().x / 2;
                }
                if (starty == 0) {
                    starty = - GuiGlobals.getScreenSize().y / 2;
                }

                // The movement goes from the absolute start offset to the tile's own position,
                // which is offset 0 relative to itself.
                TranslateAnimation an2 = new TranslateAnimation(Animation.ABSOLUTE, startx, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, starty, Animation.RELATIVE_TO_SELF, 0);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new DecelerateInterpolator());
                set.addAnimation(an1);
                set.addAnimation(an2);
                // Every tile's set reports to the same listener, which feeds onTileAnimationEnded
                // once per tile.
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                // fillAfter keeps the final transform and opacity once the animation stops.
                set.setFillAfter(true);
                track.setAnimation(set);
                set.start();
            }
        }

        private void skipAnimation() {
            // Used when the collection is empty: no tile will report, so the container-wide end is
            // scheduled directly.
            this.scheduleAnimationEnd();
        }

        /**
         * Plain opacity fade from 0 to 1 on each visible tile, with no movement.
         */
        private void fadeInAlpha() {
            AppLogger.getInstance().info("animation", "fadeInAnimation");
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.clearTransitioning();
                AppLogger.getInstance().info("animation", "setting tile anim");
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                AlphaAnimation an1 = new AlphaAnimation(0, 1);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new DecelerateInterpolator());
                set.addAnimation(an1);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.setAnimation(set);
                set.start();
            }
        }

        /**
         * One listener is shared by all tile animations; each end it receives counts as one tile
         * report.
         */
        Animation.AnimationListener animationEndListener = new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                onTileAnimationEnded();
            }
        };

    /**
     * Reverse of fadeInScale: each tile moves outward along the same weighted direction by half
     * the normalized length, about 100 px, while fading to 0. With the numbers of fadeInScale it
     * ends about 99.9 px right and 5 px down.
     */
    private void fadeOutCircle() {
        int[] wcenter;
        AppLogger.getInstance().debug("TileContainer", "fadeOutCircleAnimation");
        wcenter = this.getViewCenter(this.view);
        for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
            // The fade-out methods call stopAnimation on each tile before animating it, while the
            // fade-ins call clearTransitioning.
            i.stopAnimation();

            View track = i.getPageView();
            if (track == null || track.getVisibility() == View.GONE) {
                this.onTileAnimationEnded();
                continue;
            }
            int[] vcenter = getViewCenter(track);
            float dx = (vcenter[0] - wcenter[0]) * 20;
            float dy = (vcenter[1] - wcenter[1]) * 2;

            float factor = 0.0f;
            if (dx != 0 || dy != 0) {
                double mag = 200.0 / Math.sqrt(dx * dx + dy * dy);
                factor = (float) mag;
            }
            TranslateAnimation an2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, dx * (factor / 2.0f), Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, dy * (factor / 2.0f));
            AlphaAnimation an1 = new AlphaAnimation(1, 0);
            AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new AccelerateInterpolator());
            set.addAnimation(an2);
            set.addAnimation(an1);
            set.setAnimationListener(this.animationEndListener);
            set.setDuration(this.animationDuration);
            set.setFillAfter(true);
            // startAnimation starts the set at once, rather than attaching it and starting it in a
            // separate step.
            track.startAnimation(set);
        }
        AppLogger.getInstance().debug("TileContainer", "fadeOutCircleAnimation - ended");
    }

    /**
     * Every visible tile enters from one full screen width to the right while fading in, all at
     * the same time.
     */
    private void fadeInSlideRight() {
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.clearTransitioning();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                TranslateAnimation an2 = new TranslateAnimation(Animation.ABSOLUTE, GuiGlobals.getScreenSize().x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                AlphaAnimation an1 = new AlphaAnimation(0, 1);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new DecelerateInterpolator());
                set.addAnimation(an2);
                set.addAnimation(an1);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.setAnimation(set);
                set.start();
            }
        }

        private void fadeInSlideDoor() {
            int index = 0;
            // The index counts only tiles that are animated, because skipped tiles continue before
            // it is incremented.
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.clearTransitioning();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                float x = GuiGlobals.getScreenSize().x;
                int w = view.getWidth();
                int halfW = w / 2;
                int[] vcenter = getViewCenter(track);
                if (index % 2 == 0) {
                    if (vcenter[0] < halfW) {
                        x = x;
                    } else {
                        x = x;
                    }
                }
                else
                {
                    if (vcenter[0] > halfW) {
                        x = x;
                    }
                    else {
                        x = x ;
                    }
                }
                // The tile starts one screen width to the right of its place and slides home while
                // fading in.
                TranslateAnimation an2 = new TranslateAnimation(Animation.ABSOLUTE, x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                AlphaAnimation an1 = new AlphaAnimation(0, 1);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new DecelerateInterpolator());
                set.addAnimation(an2);
                set.addAnimation(an1);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.setAnimation(set);
                set.start();
                // Made VISIBLE after the animation starts, so a tile left INVISIBLE by an earlier
                // slide-out shows again.
                track.setVisibility(View.VISIBLE);
                index ++;
            }
        }


        /**
         * Same as fadeInSlideDoor, except that the tiles enter from one screen width to the left.
         */
        private void fadeInSlideDoorToRight() {
            int index = 0;
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles())  {
                i.clearTransitioning();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                     this.onTileAnimationEnded();
                    continue;
                }
                float x = GuiGlobals.getScreenSize().x;
                int w = view.getWidth();
                int halfW = w / 2;
                int[] vcenter = getViewCenter(track);
                if (index % 2 == 0) {
                    if (vcenter[0] < halfW) {
                        x = x;
                    } else {
                        x = x;
                    }
                }
                else
                {
                    if (vcenter[0] > halfW) {
                        x = x;
                    }
                    else {
                        x = x ;
                    }
                }
                TranslateAnimation an2 = new TranslateAnimation(Animation.ABSOLUTE, -x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                AlphaAnimation an1 = new AlphaAnimation(0, 1);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new DecelerateInterpolator());
                set.addAnimation(an2);
                set.addAnimation(an1);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.setAnimation(set);
                track.setVisibility(View.VISIBLE);
                set.start();
                index ++;
            }
        }

        /**
         * Tiles whose center is left of the container's middle exit one screen width to the left,
         * and the others exit to the right, while fading out. The index parity matters only for a
         * center exactly on the middle: an even index then goes right and an odd index goes left.
         */
        private void fadeOutSlideDoor() {
            int index = 0;
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.stopAnimation();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                int[] vcenter = getViewCenter(track);
                float x = GuiGlobals.getScreenSize().x;
                if (index % 2 == 0) {
                    if (vcenter[0] < this.view.getWidth() / 2) {
                        x = -x;
                    }
                    else {
                        x = x ;
                    }
                }
                else
                {
                    if (vcenter[0] <= this.view.getWidth() / 2) {
                        x = -x;
                    }
                    else {
                        x = x ;
                    }
                }
                // tiles lower in the container start later
                double position = 0.4 * (vcenter[1]) / this.view.getHeight();
                // Example: a center at y = 300 in a 600 px container gives 0.4 × 0.5 = 0.2, and
                // 0.2 × 50 = 10 ms.
                long startDelay = (long) (this.staggerDelay * position);
                AppLogger.getInstance().warn("OutSlideDoor", "startDelay: " + startDelay);
                TranslateAnimation an2 = new TranslateAnimation(Animation.ABSOLUTE, x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                an2.setStartOffset(startDelay);
                AlphaAnimation an1 = new AlphaAnimation(1, 0);
                an1.setStartOffset(startDelay);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new AccelerateInterpolator());
                set.addAnimation(an1);
                set.addAnimation(an2);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.setAnimation(set);
                set.start();
                index ++;
            }

        }

        /**
         * Tiles drop in from half a screen above, staggered by a score of 0.5·y/height +
         * 0.2·x/width. The first pass finds the highest score among measured tiles, and the second
         * starts each tile after (max + staggerOffset − score) × staggerDelay ms, so the
         * bottom-right tile starts first and the top-left one last.
         */
        private void fadeInLand() {
            AppLogger.getInstance().debug("TileContainer", "On Animation Start:");
            LedList.ValueList<TileView.TileViewInstance> tiles = tileCollections[this.currentIndex].getTiles();
            double minpos = 0;
            for (TileView.TileViewInstance i : tiles) {
                i.clearTransitioning();
                View track = i.getPageView();
                if (track == null) {
                    continue;
                }
                int[] vcenter = getViewCenter(track);
                // Unmeasured tiles are left out of the maximum but are still animated in the
                // second pass unless they count as hidden there.
                if (track.getHeight() == 0 || track.getWidth() == 0) {
                    continue;
                }
                double ypos = 0.5 * vcenter[1] / this.view.getHeight();
                double xpos = 0.2 * vcenter[0] / this.view.getWidth();
                minpos = Math.max(minpos, ypos + xpos);
            }

            for (TileView.TileViewInstance i : tiles) {
                View track = i.getPageView();
                boolean tgone = track == null || track.getVisibility() == View.GONE;
                if (!tgone) {
                    // tiles whose parent has no height are treated as hidden
                    ViewParent trackparent = track.getParent();
                    // The parent is cast to View, so every tile view is expected to sit inside a
                    // View parent.
                    View par = (View) trackparent;
                    LayoutParams lp = par.getLayoutParams();
                    // In a LinearLayout a child with height 0 but a non-zero weight still gets
                    // space, so only height 0 combined with weight 0 counts as hidden.
                    if (lp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) lp;
                        tgone = lp2.height == 0 && lp2.weight == 0;
                    }
                    else if (lp.height == 0) {
                        tgone = true;
                    }

                }
                if (tgone) {
                    this.onTileAnimationEnded();
                    continue;
                }
                // The movement starts half the screen height above the tile's place and ends at
                // the place itself.
                TranslateAnimation an2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -GuiGlobals.getScreenSize().y / 2, Animation.RELATIVE_TO_SELF, 0);
                AlphaAnimation an1 = new AlphaAnimation(0, 1);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new DecelerateInterpolator());
                set.addAnimation(an2);
                set.addAnimation(an1);
                int[] vcenter = getViewCenter(track);
                double position = 0.5 * vcenter[1] / this.view.getHeight() + 0.2 * vcenter[0] / this.view.getWidth();
                // Example: max 0.6 and a tile scoring 0.1 give (0.6 + 0.01 − 0.1) × 50 = 25.5, so
                // 25 ms; a negative result is clamped to 0.
                long startDelay = (long) Math.max(0, (minpos + staggerOffset - position) * staggerDelay);
                an2.setStartOffset(startDelay);
                an1.setStartOffset(startDelay);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                AppLogger.getInstance().debug("TileContainer", "view.startAnimation:");
                track.startAnimation(set);
            }
            AppLogger.getInstance().debug("TileContainer", "fade In Land animation ended:");
        }

        /**
         * Each tile slides one screen width to the right while fading out, with a start offset of
         * staggerDelay × (0.4·x/height + 0.1·y/width). Example: x = 200, height 800, y = 400,
         * width 400 gives (0.1 + 0.1) × 50 = 10 ms.
         */
        private void fadeOutSlideRight() {
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.stopAnimation();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                TranslateAnimation an2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, GuiGlobals.getScreenSize().x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                AlphaAnimation an1 = new AlphaAnimation(1, 0);
                int[] vcenter = getViewCenter(track);
                double duration1 = this.staggerDelay;
                double delay = 0.4 * vcenter[0] / this.view.getHeight();
                double startDelay = duration1 * (delay + vcenter[1] * 0.1 / this.view.getWidth());
                an2.setStartOffset((long) startDelay);
                an1.setStartOffset((long) startDelay);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new AccelerateInterpolator());
                set.addAnimation(an2);
                set.addAnimation(an1);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.setAnimation(set);
                set.start();
            }

        }

        /**
         * Each tile slides one screen width to the left, with no fade and no stagger.
         */
        private void slideOutLeft() {
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.stopAnimation();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                TranslateAnimation an2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -GuiGlobals.getScreenSize().x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new AccelerateInterpolator());
                set.addAnimation(an2);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.startAnimation(set);
                // The visibility change is made right after the animation starts, so the tile
                // stays hidden once the slide ends.
                track.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Each tile enters from one screen width to the right, with no fade and no stagger.
         */
        private void slideInRight() {
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.stopAnimation();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                TranslateAnimation an2 = new TranslateAnimation(Animation.ABSOLUTE, GuiGlobals.getScreenSize().x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new AccelerateInterpolator());
                set.addAnimation(an2);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.startAnimation(set);
            }

        }

        /**
         * Each tile enters from one screen width to the left, with no fade and no stagger.
         */
        private void slideInLeft() {
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.stopAnimation();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                TranslateAnimation an2 = new TranslateAnimation(Animation.ABSOLUTE, -GuiGlobals.getScreenSize().x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new AccelerateInterpolator());
                set.addAnimation(an2);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.startAnimation(set);
            }
        }

        /**
         * Mirror of slideOutLeft: each tile slides one screen width to the right and is then set
         * INVISIBLE.
         */
        private void slideOutRight() {
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.stopAnimation();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                TranslateAnimation an2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, GuiGlobals.getScreenSize().x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new AccelerateInterpolator());
                set.addAnimation(an2);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.startAnimation(set);
                track.setVisibility(View.INVISIBLE);
            }

        }

        /**
         * Plain opacity fade from 1 to 0 on each visible tile, all at once.
         */
        private void fadeOut() {
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.stopAnimation();
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                AlphaAnimation an1 = new AlphaAnimation(1, 0);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new DecelerateInterpolator());
                set.addAnimation(an1);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.setAnimation(set);
                set.start();
            }

        }

        /**
         * Tiles rise by a quarter of the screen height while fading out, staggered by a score of
         * 0.4·y/height + 0.1·x/width. minpos starts at 10 and is lowered to the smallest score
         * among tiles that have views, so the top-left tile starts first.
         */
        private void fadeOutLevitate() {
            double minpos = 10;
            for (TileView.TileViewInstance i : tileCollections[this.currentIndex].getTiles()) {
                i.stopAnimation();
                View track = i.getPageView();
                // This pass skips only missing views, so GONE tiles still take part in the
                // minimum.
                if (track == null) {
                    continue;
                }
                int[] vcenter = getViewCenter(track);
                double position = 0.4 * (vcenter[1]) / this.view.getHeight() + 0.1 * (vcenter[0]) / this.view.getWidth();
                minpos = Math.min(minpos, position);
            }
            for (TileView.TileViewInstance i : this.tileCollections[this.currentIndex].getTiles()) {
                View track = i.getPageView();
                if (track == null || track.getVisibility() == View.GONE) {
                    this.onTileAnimationEnded();
                    continue;
                }
                TranslateAnimation an2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -GuiGlobals.getScreenSize().y / 4);
                AlphaAnimation an1 = new AlphaAnimation(1, 0);
                int[] vcenter = getViewCenter(track);
                double duration1 = this.staggerDelay;
                double delay = this.staggerOffset;
                double startDelay = 0.4 * vcenter[1] / this.view.getHeight();
                double start = startDelay + vcenter[0] * 0.1 / this.view.getWidth();
                // Example: minpos 0.05 and a tile scoring 0.25 give 50 × (0.25 + 0.01 − 0.05) =
                // 10.5, so 10 ms.
                start = duration1 * (start + delay - minpos);
                an2.setStartOffset((long) start);
                an1.setStartOffset((long) start);
                AnimationSet set = new AnimationSet(true);
                set.setInterpolator(new AccelerateInterpolator());
                set.addAnimation(an2);
                set.addAnimation(an1);
                set.setAnimationListener(this.animationEndListener);
                set.setDuration(this.animationDuration);
                set.setFillAfter(true);
                track.startAnimation(set);
            }

        }


        /**
         * Every tile must report exactly once per animation, either through animationEndListener
         * or by a direct call when it is skipped. When endedCount reaches the tile count it
         * resets, so the container-wide end is scheduled only once. With an empty collection no
         * report arrives, so fadeIn and fadeOutTo schedule the end directly.
         */
        void onTileAnimationEnded() {

            // Set to null by release, so reports from animations that are still running afterwards
            // are ignored.
            if (this.animationLock == null) {
                return;
            }
            // Synchronizes on the Integer object currently held in animationLock.
            synchronized (this.animationLock) {
                LogSink log = AppLogger.getInstance();
                log.debug("TileContainer", "syncAnimationEnded:");
                this.endedCount++;
                // Compared with the current slot's tile count at the moment of the report.
                // Example: with three tiles, one GONE, the skip reports once during the loop and
                // the listener twice; the third report hits 3 and resets the count.
                if (this.endedCount == tileCollections[this.currentIndex].getTiles().size()) { // only call once!!
                    log.debug("TileContainer", "Animation actually ended:");
                    this.endedCount = 0;
                    this.scheduleAnimationEnd();
                }
            }
        }

        /**
         * Created with the instance, so it binds to the looper of the thread that built it.
         */
        Handler endHandler = new Handler();
        void scheduleAnimationEnd() {
            final TileContainerInstance pThis = this;
            // Posting with a 10 ms delay runs completion as a separate message, after the tile
            // loop or listener callback that triggered it has returned.
            endHandler.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           pThis.callAnimationEnded_delayed();
                                       }
                                   }
                ,10);
        }

        void callAnimationEnded_delayed() {
            AppLogger.getInstance().debug("TileContainer", "callAnimationEnded");
            // Cleared first, so the operations replayed below run immediately instead of being
            // queued again.
            this.tilesMoving = false;
            if (this.fadingIn) {
                this.tileCollections[this.currentIndex].onGuiEvent(IGUIEventListener.IGUIEvenType.DID_SHOW, this);
                this.fadingIn = false;
            }
            if (this.fadingOut) {
                this.tileCollections[this.currentIndex].onGuiEvent(IGUIEventListener.IGUIEvenType.DID_DISAPPEAR, this);
                this.fadingOut = false;
                // Once slot 1 has faded out it is detached and emptied, and slot 0 receives
                // WILL_SHOW. currentIndex stays 1, so onBeforeUpdate and onEvent do nothing for
                // the empty slot until the index changes.
                if (this.currentIndex == 1) {
                  this.tileCollections[this.currentIndex].detach();

                  this.tileCollections[this.currentIndex] = null;
                  this.tileCollections[0].onGuiEvent(IGUIEventListener.IGUIEvenType.WILL_SHOW, this);
                }
            }
            boolean anything = false;

            AppLogger.getInstance().debug("TileContainer", "before callstack");

            // All replayed operations run inside one runtime stack call, which is always ended in
            // finally.
            Context2 c2 = this.getRuntime().beginStackCall(LedData.empty(), true);
            try {

                // run queued operations until one of them starts a new animation
                while (!anything && !pendingOperations.isEmpty()) {
                    TileContainerOperation op = pendingOperations.poll();
                    switch (op.kind) {
                        case FadeIn:

                                fadeIn(op.collectionName);
                                anything = true;

                            break;
                        case FadeOut:

                            fadeOutTo(op.collectionName);
                            anything = true;

                            break;
                        case SetTileCollectionName:

                            // A replacement does not stop the loop, because it leaves anything
                            // false, so draining goes on with the next queued entry.
                            setTileCollection(op.collectionName);

                            break;
                    }
                }
            } catch (Exception ex) {
                // A failure stops the draining; entries not yet polled stay queued for the next
                // completed animation.
                AppLogger.getInstance().errorWithCause("TileContainer","failed in callAnimationEnded_delayed", ex);

            }
                finally {
                this.getRuntime().endStackCall(c2);
            }

            AppLogger.getInstance().debug("TileContainer", "after callstack");
        }

        void fadeInAt(String animation, int i) {
            // The index persists after the fade, like in setTileCollectionAt.
            this.currentIndex = i;
            fadeIn(animation);
        }

        void fadeIn(String animation) {
            // While slot 0 is moving, the request is queued and replayed by
            // callAnimationEnded_delayed.
            if (tilesMoving) {
                TileContainerOperation op = new TileContainerOperation();
                op.collectionName =animation ;
                op.kind = TileContainerOperation.ContainerOp.FadeIn;
                pendingOperations.add(op);
                return;
            }
            AppLogger.getInstance().debug("TileContainer", "fadeInAnimation");
            // The slot at currentIndex must hold a collection; WILL_SHOW reaches it before any
            // tile moves.
            this.tileCollections[this.currentIndex].onGuiEvent(IGUIEventListener.IGUIEvenType.WILL_SHOW, this);
            this.animating = true;
            // Only slot-0 animations block later requests; slot-1 animations never set
            // tilesMoving.
            if (this.currentIndex == 0) {
                this.tilesMoving = true;
            }
            // Reset here so reports from an earlier, interrupted animation do not count toward
            // this one.
            this.endedCount = 0;
            this.fadingIn = true;
            int t = 0;
            // Names match case-insensitively. Unknown names draw a random number from 0 to 4; for
            // example, Math.random() = 0.93 gives 4.65, truncated to 4, the plain fade.
            if (animation.equalsIgnoreCase("FadeInCircle")) {
                t = 0;
            }
            else if (animation.equalsIgnoreCase("FadeInLand")) {
                t = 1;
            }
            else if (animation.equalsIgnoreCase("FadeInRight")) {
                t = 2;
            }
            else if (animation.equalsIgnoreCase("FadeInSlideDoor")) {
                t = 3;
            }
            else if (animation.equalsIgnoreCase("FadeIn")) {
                t = 4;
            }
            else if (animation.equalsIgnoreCase("SlideInLeft")) {
                t = 5;

            }
            else if (animation.equalsIgnoreCase("SlideInRight")) {
                t = 6;
            }
            else if (animation.equalsIgnoreCase("FadeInSlideDoorToRight")) {
                t = 7;
            }
            else {
                t = (int) (Math.random() * 5); // random pick among the first five animations
            }
            // Checked after the name, so an empty collection always skips the animation, since no
            // tile would ever report an end.
            if (this.tileCollections[this.currentIndex].getTiles().size() == 0) {
                t = 8;
            }
            switch (t) {
                case 0: // FadeInCircle
                    this.fadeInScale();
                    break;
                case 1: // FadeInLand
                    this.fadeInLand();
                    break;
                case 2: // FadeInRight
                    this.fadeInSlideRight();
                    break;
                case 3: // FadeInSlideDoor
                    this.fadeInSlideDoor();
                    break;
                case 4: // FadeIn
                    this.fadeInAlpha();
                    break;
                case 5: // SlideInLeft
                    this.slideInRight();
                    break;
                case 6: // SlideInRight
                    this.slideInLeft();
                    break;
                case 7: // FadeInSlideDoorToRight
                    this.fadeInSlideDoorToRight();
                    break;
                case 8: // NONE
                    this.skipAnimation();
                    break;
                default:
                    AppLogger.getInstance().error("TileContainer", "problem choosing fade in animation");
                    this.fadeInScale();
                    break;
            }
        }
        void fadeOutAt(String animation, int i) {
            // The index persists after the fade, like in fadeInAt.
            this.currentIndex = i;
            fadeOutTo(animation);
        }

        void fadeOutTo(String animation) {
            // Queued like fadeIn while slot 0 is moving, and replayed once the running animation
            // ends.
            if (tilesMoving) {
                TileContainerOperation op = new TileContainerOperation();
                op.collectionName = animation;
                op.kind = TileContainerOperation.ContainerOp.FadeOut;
                pendingOperations.add(op);

                return;
            }
            AppLogger.getInstance().debug("TileContainer", "fadeOutAnimation - " + animation);
            // WILL_DISAPPEAR reaches the collection before any tile moves; the slot must hold a
            // collection.
            this.tileCollections[this.currentIndex].onGuiEvent(IGUIEventListener.IGUIEvenType.WILL_DISAPPEAR, this);
            if (this.currentIndex == 0) {
                this.tilesMoving = true;
            }
            this.endedCount = 0;
            this.animating = false;
            this.fadingOut = true;
            int t = 0;
            // The same selection rules apply as for fade-in: matching is case-insensitive, unknown
            // names draw a random number from 0 to 4, and an empty collection forces the skip.
            if (animation.equalsIgnoreCase("FadeOutCircle")) {
                t = 0;
            }
            else if (animation.equalsIgnoreCase("FadeOutLevitate")) {
                t = 1;
            }
            else if (animation.equalsIgnoreCase("FadeOutLeft")) {
                t = 2;
            }
            else if (animation.equalsIgnoreCase("FadeOutSlideDoor")) {
                t = 3;
            }
            else if (animation.equalsIgnoreCase("FadeOut")) {
                t = 4;
            }
            else if (animation.equalsIgnoreCase("SlideOutLeft")) {
                t = 5;
            }
            else if (animation.equalsIgnoreCase("SlideOutRight")) {
                t = 6;
            }
            else {
                t = (int) (Math.random() * 5); // random pick among the first five animations
            }
            if (this.tileCollections[this.currentIndex].getTiles().size() == 0) {
                t = 7;
            }
            switch (t) {
                case 0: // FadeOutCircle
                    this.fadeOutCircle();
                    break;
                case 1: // FadeOutLevitate
                    this.fadeOutLevitate();
                    break;
                case 2: // FadeOutLeft
                    this.fadeOutSlideRight();
                    break;
                case 3: // FadeOutSlideDoor
                    this.fadeOutSlideDoor();
                    break;
                case 4: // FadeOut
                    this.fadeOut();
                    break;
                case 5: // SlideOutLeft
                    this.slideOutLeft();
                    break;
                case 6: // SlideOutRight
                    this.slideOutRight();
                    break;
                case 7: // NONE
                    this.skipAnimation();
                    break;
                default:
                    AppLogger.getInstance().error("TileContainer", "fadeOutAnimation problem choosing fade out animation");
                    this.fadeOutCircle();
                    break;
            }
        }

        @Override
        public void onEvent(IGUIEventListener.IGUIEvenType type, Object sender) {

            AppLogger.getInstance().error("TileContainer", "tile container: guiEventFired");

                // Events go only to the collection in the current slot; they are dropped before
                // attachTo, after release and while that slot is empty.
                if (tileCollections != null && tileCollections[this.currentIndex] != null) {

                    tileCollections[this.currentIndex].onGuiEvent(type, sender);
                }
        }
    }


}
