/*
 * Exercises the library classes on their own under Robolectric: ThreeStrings parceling, the
 * advertising-id binder stub and proxy, ShadowDrawer's painting, ThemeAttrs' attribute resolution,
 * and two factories. The tests share no state apart from the interface descriptor, which the
 * nested RemoteService checks on each transaction the proxy sends. The parcel tests write data,
 * rewind and read it back through roundTrip; the binder test records transaction codes to prove
 * the order of calls; the drawing test reads back pixels from a bitmap to check where the shadow
 * landed.
 */
package mag.com.smart.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.TintTypedArray;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import accessibility.AccessibilityEventFactory;
import adid.aidl.AdvertisingIdService;
import adid.aidl.AdvertisingIdStub;
import app.parcel.ThreeStrings;
import app.ralberen.NotificationFactory;
import app.shadow.draw.ShadowDrawer;
import ui.theme.ThemeAttrs;

/** The library classes. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LibraryTest {
    /**
     * The interface token that the proxy must write first in every transaction; enforceInterface
     * in RemoteService throws if the token differs.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * The parcel is rewound so that reading starts at the object header, and it is recycled here,
     * so callers must not touch it afterwards.
     */
    private static ThreeStrings roundTrip(Parcel parcel) {
        parcel.setDataPosition(0);
        ThreeStrings read = ThreeStrings.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void threeStringsComeBackFromAParcel() {
        Parcel parcel = Parcel.obtain();
        // The null second field has to survive the round trip as null, not as an empty string.
        new ThreeStrings("a", null, "c").writeToParcel(parcel, 0);
        ThreeStrings read = roundTrip(parcel);
        assertEquals("a", read.first);
        assertNull(read.second);
        assertEquals("c", read.third);

        // A field that this version does not know is skipped.
        parcel = Parcel.obtain();
        // A hand-built safe parcel with field ids 1, 7, 2, 3. The reader must match fields by id,
        // because the unknown int 7 sits between the strings it needs.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, "one", false);
        SafeParcelWriter.writeInt(parcel, 7, 42);
        SafeParcelWriter.writeString(parcel, 2, "two", false);
        SafeParcelWriter.writeString(parcel, 3, "three", false);
        // Writes the total object size back at the header start, which the reader uses to know
        // where the object ends.
        SafeParcelWriter.finishObjectHeader(parcel, start);
        read = roundTrip(parcel);
        assertEquals("one", read.first);
        assertEquals("two", read.second);
        assertEquals("three", read.third);
    }

    /** A service in another process: it answers each code and records what it was sent. */
    private static class RemoteService extends Binder {
        /**
         * Transaction codes in the order they arrived, used to check which method each proxy call
         * sends.
         */
        final List<Integer> codes = new ArrayList<>();
        /**
         * When set, every call answers with a SecurityException, which the proxy rethrows when it
         * reads the reply.
         */
        boolean fail;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            codes.add(code);
            if (fail) {
                reply.writeException(new SecurityException("refused"));
                return true;
            }
            reply.writeNoException();
            // Code 1 answers the id string and code 6 answers 1, read as true. Code 2 echoes the
            // int it was sent, so setLimitAdTracking(true) comes back true only if the proxy wrote
            // 1 for true.
            if (code == 1) reply.writeString("ad-id-1");
            if (code == 6) reply.writeInt(1);
            if (code == 2) reply.writeInt(data.readInt());
            return true;
        }
    }

    @Test
    public void advertisingIdClientTalksToLocalAndRemoteServices() throws Exception {
        // A null binder gives a null interface rather than a proxy.
        assertNull(AdvertisingIdStub.asInterface(null));
        AdvertisingIdStub local = new AdvertisingIdStub() {
            public boolean isLimitAdTrackingEnabled() { return false; }
            public String getId() { return "local"; }
            public boolean setLimitAdTracking(boolean enabled) { return enabled; }
        };
        // A stub in the same process is its own local interface, so asInterface returns it without
        // wrapping it.
        assertSame(local, AdvertisingIdStub.asInterface(local));
        assertSame(local, local.asBinder());

        RemoteService remote = new RemoteService();
        // A plain Binder has no local interface attached, so asInterface wraps it in a proxy that
        // sends transactions.
        AdvertisingIdService proxy = AdvertisingIdStub.asInterface(remote);
        assertNotSame(remote, proxy);
        assertEquals("ad-id-1", proxy.getId());
        assertTrue(proxy.isLimitAdTrackingEnabled());
        assertTrue(proxy.setLimitAdTracking(true));
        // getId sends code 1, isLimitAdTrackingEnabled sends 6 and setLimitAdTracking sends 2.
        assertEquals(List.of(1, 6, 2), remote.codes);
        assertSame(remote, proxy.asBinder());
        remote.fail = true;
        assertThrows(SecurityException.class, proxy::getId);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shadowDrawerPaintsRectAndArcShadowsInTheSetColour() {
        ShadowDrawer drawer = new ShadowDrawer();
        drawer.setShadowColor(Color.BLUE);
        // The paint keeps the colour's red, green and blue and uses alpha 68.
        assertEquals(Color.argb(68, 0, 0, 255), drawer.getColorPaint().getColor());

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        RectF rect = new RectF(10, 10, 50, 50);
        // With a shadow size of 5 the rect's top moves up by 5, from (10,10,50,50) to
        // (10,5,50,50); the other edges stay put.
        drawer.drawRectShadow(new Canvas(bitmap), new Matrix(), rect, 5);
        assertEquals(new RectF(10, 5, 50, 50), rect);
        // Just inside the bottom edge the shadow is almost at full strength, up to alpha 68, while
        // at y = 5, the new top, it has faded below 10.
        int bottom = bitmap.getPixel(30, 49);
        assertEquals(255, Color.blue(bottom));
        assertTrue(Color.alpha(bottom) > 50 && Color.alpha(bottom) <= 68);
        assertTrue(Color.alpha(bitmap.getPixel(30, 5)) < 10);

        bitmap.eraseColor(0);
        RectF oval = new RectF(30, 30, 70, 70);
        // With a shadow size of 10 the oval grows by 10 on every side, from 30..70 to 20..80. The
        // sweep from 0 to 90 degrees covers the bottom-right quarter.
        drawer.drawArcShadow(new Canvas(bitmap), new Matrix(), oval, 10, 0, 90);
        assertEquals(new RectF(20, 20, 80, 80), oval);
        // Outside the quarter arc's edge the shadow shows; inside it, and off the arc, nothing.
        int ring = bitmap.getPixel(67, 67);
        assertEquals(255, Color.blue(ring));
        assertTrue(Color.alpha(ring) > 0);
        assertEquals(0, bitmap.getPixel(60, 60));
        assertEquals(0, bitmap.getPixel(33, 33));

        bitmap.eraseColor(0);
        // A zero-size oval with zero shadow and a negative sweep paints nothing; the check samples
        // every fifth pixel.
        drawer.drawArcShadow(new Canvas(bitmap), new Matrix(), new RectF(40, 40, 40, 40), 0, 0, -90);
        for (int x = 0; x < 100; x += 5) for (int y = 0; y < 100; y += 5) assertEquals(0, bitmap.getPixel(x, y));
    }

    @Test
    public void themeAttrsReadDimensionsDrawablesAndColours() {
        // The theme is needed so that ?attr references in the attribute set can be resolved.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        assertFalse(ThemeAttrs.isLargeFontScale(context));
        // A scale of 1.3 counts as large but not extra large; 2.0 counts as both.
        RuntimeEnvironment.setFontScale(1.3f);
        assertTrue(ThemeAttrs.isLargeFontScale(RuntimeEnvironment.getApplication()));
        assertFalse(ThemeAttrs.isExtraLargeFontScale(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setFontScale(2.0f);
        assertTrue(ThemeAttrs.isExtraLargeFontScale(RuntimeEnvironment.getApplication()));

        // In ascending order, as Android wants them.
        int[] attrs = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.textColorHint,
                android.R.attr.background, android.R.attr.src, android.R.attr.minHeight, android.R.attr.fontFamily};
        // The set mixes a literal size, a theme reference, drawable and colour resources, and
        // literal colours; fontFamily is left unset.
        AttributeSet set = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "12px")
                .addAttribute(android.R.attr.minHeight, "?attr/actionBarSize")
                .addAttribute(android.R.attr.background, "@drawable/ic_switch")
                .addAttribute(android.R.attr.src, "#FFFF0000")
                .addAttribute(android.R.attr.textColor, "@color/tab_text")
                .addAttribute(android.R.attr.textColorHint, "#FF00FF00")
                .build();
        // obtainAttributes does not resolve ?attr against a theme, so index 5 holds a theme
        // reference that resolveDimensionPixelSize must follow through the context.
        TypedArray array = context.getResources().obtainAttributes(set, attrs);
        assertEquals(12, ThemeAttrs.resolveDimensionPixelSize(context, array, 0, -1));
        TypedArray theme = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize});
        // The expected size is read straight from the theme; the -2 default and the check above
        // make a missing attribute fail instead of matching by accident.
        int actionBarSize = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize}).getDimensionPixelSize(0, -2);
        assertTrue(actionBarSize > 0);
        assertEquals(actionBarSize, ThemeAttrs.resolveDimensionPixelSize(context, array, 5, -1));
        assertEquals(R.drawable.ic_switch, shadowOf(ThemeAttrs.resolveDrawable(context, array, 3)).getCreatedFromResId());
        // A literal colour given as src comes back as a ColorDrawable of that colour.
        assertEquals(Color.RED, ((ColorDrawable) ThemeAttrs.resolveDrawable(context, array, 4)).getColor());
        ColorStateList tabText = ThemeAttrs.resolveColorStateList(context, array, 1);
        // tab_text is a colour state list whose selected state is white.
        assertEquals(Color.WHITE, tabText.getColorForState(new int[]{android.R.attr.state_selected}, 0));
        assertEquals(Color.GREEN, ThemeAttrs.resolveColorStateList(context, array, 2).getDefaultColor());
        // An unset fontFamily gives null.
        assertNull(ThemeAttrs.getFontFamily(context, array, 6));

        // With an empty set every index is unset, so each method falls back to the given default
        // or null.
        TypedArray empty = context.getResources().obtainAttributes(Robolectric.buildAttributeSet().build(), attrs);
        assertEquals(-1, ThemeAttrs.resolveDimensionPixelSize(context, empty, 5, -1));
        assertNull(ThemeAttrs.resolveDrawable(context, empty, 3));
        assertNull(ThemeAttrs.resolveColorStateList(context, empty, 1));

        // The AppCompat TintTypedArray path must resolve the same colour resource and literal
        // colour as the plain TypedArray path.
        TintTypedArray tint = TintTypedArray.obtainStyledAttributes(context, set, attrs);
        assertEquals(Color.WHITE, ThemeAttrs.resolveAppCompatColorStateList(context, tint, 1)
                .getColorForState(new int[]{android.R.attr.state_selected}, 0));
        assertEquals(Color.GREEN, ThemeAttrs.resolveAppCompatColorStateList(context, tint, 2).getDefaultColor());
    }

    @Test
    public void factoriesMakeEventsAndBuildersOfTheAskedKind() {
        AccessibilityEvent event = AccessibilityEventFactory.createEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED, event.getEventType());
        // Each call makes a new event and does not hand out a shared instance.
        assertNotSame(event, AccessibilityEventFactory.createEvent(AccessibilityEvent.TYPE_VIEW_CLICKED));
        // The builder is tied to the given channel id, which the built notification carries.
        Notification notification = NotificationFactory.createNotificationBuilder(RuntimeEnvironment.getApplication(), "smartplug").build();
        assertEquals("smartplug", notification.getChannelId());
    }
}
