/*
 * The start: plays the host music app's part under Robolectric, which stands in for the Android host.
 * Run: mvn -q test -Dtest=IconPackHostExample -Dicons=playback_play,library_albums,nope
 */
package com.galrovel.iconpack;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/**
 * The Robolectric runner builds the application context and package manager from this module's
 * packaged manifest and resources, so the service query below finds this module's own
 * declarations.
 */
@RunWith(RobolectricTestRunner.class)
public class IconPackHostExample {
    /**
     * A pack is any service whose intent filter matches this action; the same string is the only
     * thing the host uses for discovery.
     */
    private static final String ACTION = "symfonium.intent.action.ICON_PACK";

    @Test
    public void run() throws Exception {
        Context host = RuntimeEnvironment.getApplication();
        PackageManager packageManager = host.getPackageManager();
        // GET_META_DATA is required so each serviceInfo carries the meta-data that loadXmlMetaData
        // reads. Every matching service is handled as a separate pack.
        for (ResolveInfo found
                : packageManager.queryIntentServices(new Intent(ACTION), PackageManager.GET_META_DATA)) {
            ServiceInfo pack = found.serviceInfo;
            System.out.println("pack: " + pack.applicationInfo.loadLabel(packageManager)
                    + " (" + pack.packageName + "/" + pack.name + ")");
            XmlResourceParser xml = pack.loadXmlMetaData(packageManager, "symfonium.icon_pack");
            // Advances past START_DOCUMENT and any other leading events, so the attribute read
            // below targets the root element.
            while (xml.getEventType() != XmlResourceParser.START_TAG) {
                xml.next();
            }
            String prefix = xml.getAttributeValue(null, "prefix");
            System.out.println("prefix: " + prefix);
            Resources resources = packageManager.getResourcesForApplication(pack.applicationInfo);
            // Keys come from the comma-separated icons system property and default to one key. An
            // input such as "a,,b" yields an empty middle piece, which is skipped.
            for (String key : System.getProperty("icons", "playback_play").split(",")) {
                if (key.isEmpty()) {
                    continue;
                }
                // The resource name is the prefix joined to the key. For example, with the prefix
                // "ic_modern_" the key playback_play looks up ic_modern_playback_play.
                // getIdentifier returns 0 when no drawable has that name.
                int id = resources.getIdentifier(prefix + key, "drawable", pack.packageName);
                if (id == 0) {
                    System.out.println("icon " + key + ": missing, the pack has no such icon");
                    continue;
                }
                Drawable icon = resources.getDrawable(id, null);
                System.out.println("icon " + key + ": " + resources.getResourceEntryName(id)
                        + " " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight());
            }
            // An explicit intent naming the discovered package and class, so the service is
            // addressed directly rather than resolved again.
            Intent intent = new Intent(ACTION).setClassName(pack.packageName, pack.name);
            ServiceController<SymfoniumIconPackService> controller =
                    Robolectric.buildService(SymfoniumIconPackService.class, intent).create();
            // A null binder from onBind is reported as a refusal.
            System.out.println("bind: " + (controller.get().onBind(intent) == null ? "refused" : "bound"));
            // Flags 0 and startId 1 simulate a first plain start. The shadow then reports whether
            // the service called stopSelf during that call.
            int result = controller.get().onStartCommand(intent, 0, 1);
            System.out.println("start: " + (Shadows.shadowOf(controller.get()).isStoppedBySelf()
                    ? "stopped itself" : "still running")
                    + (result == Service.START_NOT_STICKY ? ", not sticky" : ", sticky"));
        }
    }
}
