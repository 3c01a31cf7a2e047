/*
 * One test a job: discovery, icon lookup, binding and start, through the packaged manifest and resources.
 */
package com.galrovel.iconpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {
    private static final String PACKAGE = "com.galrovel.iconpack";
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager packageManager = context.getPackageManager();

    /**
     * Asserts that exactly one service matches the action, so declaring a second matching service
     * makes every test that calls this helper fail.
     */
    private ServiceInfo findPack() {
        List<ResolveInfo> found = packageManager.queryIntentServices(
                new Intent("symfonium.intent.action.ICON_PACK"), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        return found.get(0).serviceInfo;
    }

    @Test
    public void hostDiscoversThePackWithLabelIconAndMetaData() throws Exception {
        ServiceInfo service = findPack();
        Resources resources = packageManager.getResourcesForApplication(service.applicationInfo);
        assertEquals(SymfoniumIconPackService.class.getName(), service.name);
        // The service has to be exported, because another app can only reach components that are
        // exported.
        assertTrue(service.exported);
        // The meta-data value must be the resource id of the pack's XML descriptor, looked up by
        // its resource name.
        assertEquals(resources.getIdentifier("symfonium_icon_pack", "xml", PACKAGE),
                service.metaData.getInt("symfonium.icon_pack"));
        // The label the host shows is the app_name string, and the icon is the ic_pack_launcher
        // drawable.
        assertEquals(resources.getString(resources.getIdentifier("app_name", "string", PACKAGE)),
                service.applicationInfo.loadLabel(packageManager).toString());
        assertEquals(resources.getIdentifier("ic_pack_launcher", "drawable", PACKAGE),
                service.applicationInfo.icon);
    }

    @Test
    public void everyIconLoadsByPrefixAndKeyAndAnUnknownKeyIsMissing() throws Exception {
        ServiceInfo service = findPack();
        Resources resources = packageManager.getResourcesForApplication(service.applicationInfo);
        XmlResourceParser xml = service.loadXmlMetaData(packageManager, "symfonium.icon_pack");
        while (xml.getEventType() != XmlResourceParser.START_TAG) {
            xml.next();
        }
        String prefix = xml.getAttributeValue(null, "prefix");
        // The descriptor's prefix is fixed here, so renaming the icon resources means changing
        // both the XML and this expectation.
        assertEquals("ic_modern_", prefix);
        assertNotEquals(0, resources.getIdentifier(prefix + "playback_play", "drawable", PACKAGE));
        assertEquals(0, resources.getIdentifier(prefix + "no_such_icon", "drawable", PACKAGE));
        // Walks every field of the generated R.drawable class, which covers each drawable in the
        // package, including the launcher icon. Each one must resolve by name and decode to a
        // bitmap of positive width. The field name is used as the failure message.
        for (Field field : R.drawable.class.getFields()) {
            int id = resources.getIdentifier(field.getName(), "drawable", PACKAGE);
            assertNotEquals(field.getName(), 0, id);
            Drawable icon = resources.getDrawable(id, null);
            assertTrue(field.getName(), icon instanceof BitmapDrawable && icon.getIntrinsicWidth() > 0);
        }
    }

    @Test
    public void bindingIsRefused() {
        Intent intent = new Intent("symfonium.intent.action.ICON_PACK");
        // create runs onCreate before onBind is called with the discovery intent. A null return
        // means a host cannot bind to the service.
        assertNull(Robolectric.buildService(SymfoniumIconPackService.class, intent).create().get().onBind(intent));
    }

    @Test
    public void aStartedServiceStopsItselfAndIsNotRestarted() {
        // Built without an intent, because only the start behaviour is under test.
        ServiceController<SymfoniumIconPackService> controller =
                Robolectric.buildService(SymfoniumIconPackService.class).create();
        SymfoniumIconPackService service = controller.get();
        // START_NOT_STICKY means the system will not recreate the service after killing it.
        // Together with the self-stop checked next, a start leaves nothing running.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
    }
}
