/*
 * Checks ServerManager under Robolectric by reading "photouploader:" setting codes into Server
 * objects and by editing the stored destination list through an application context. Codes split
 * into fields at "XXX_XXX" for an automatic setting and at "YYY_YYY" for a registration. Malformed
 * codes are expected to give null. The list tests add, update and delete servers found by primary
 * key, then check that default destinations from resources join the stored ones.
 */
package jp.co.zendedex.photouploader.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {

    /**
     * JUnit 4 creates a new test instance per test method, so each test gets its own manager.
     */
    private final ServerManager manager = new ServerManager();

    @Test
    public void readsAutoSettingCodeWithOptionalItemIdAndLinkTitle() {
        // Four fields (URL, user, password, volume) give an automatic setting with a fixed name,
        // no registration mode and no item ID.
        Server plain = manager.getServer("photouploader:http://h/c/upXXX_XXXuXXX_XXXpXXX_XXXv");
        assertEquals("http://h/c/up", plain.getServerUrl());
        assertEquals("v", plain.getVolume());
        assertEquals("送信先自動設定", plain.getServerName());
        assertFalse(plain.isRegistMode());
        assertNull(plain.getItemID());

        // A fifth field of "t" plus twelve digits becomes the item ID, and a sixth is URL-decoded
        // into the link title ("%20" becomes a space).
        Server both = manager.getServer("photouploader:http://h/c/upXXX_XXXuXXX_XXXpXXX_XXXvXXX_XXXt202401011230XXX_XXXMy%20Title");
        assertEquals("t202401011230", both.getItemID());
        assertEquals("My Title", both.getLinkTitle());

        // With only five fields, the fifth is read as the link title even though it starts with
        // "t".
        Server titleOnly = manager.getServer("photouploader:http://h/c/upXXX_XXXuXXX_XXXpXXX_XXXvXXX_XXXt2024");
        assertNull(titleOnly.getItemID());
        assertEquals("t2024", titleOnly.getLinkTitle());
    }

    @Test
    public void readsRegistrationCode() {
        // With the registration separator, the field after the volume is the server name.
        Server server = manager.getServer("photouploader:http://h/c/upYYY_YYYuYYY_YYYpYYY_YYYvYYY_YYY名前");
        assertTrue(server.isRegistMode());
        assertEquals("名前", server.getServerName());
        assertEquals("u", server.getUserName());
    }

    @Test
    public void refusesMalformedCodes() {
        // The cases are too few fields, a registration code ending at the volume, mixed
        // separators, and a non-http scheme for either kind.
        assertNull(manager.getServer("photouploader:http://h/c/up"));
        assertNull(manager.getServer("photouploader:http://h/c/upXXX_XXXuXXX_XXXp"));
        assertNull(manager.getServer("photouploader:http://h/c/upYYY_YYYuYYY_YYYpYYY_YYYv"));
        assertNull(manager.getServer("photouploader:http://h/c/upXXX_XXXuYYY_YYYpXXX_XXXv"));
        assertNull(manager.getServer("photouploader:ftp://h/c/upXXX_XXXuXXX_XXXpXXX_XXXv"));
        assertNull(manager.getServer("photouploader:ftp://h/c/upYYY_YYYuYYY_YYYpYYY_YYYvYYY_YYY名前"));
    }

    private static Server server(String name) {
        Server server = new Server();
        server.setServerName(name);
        server.setServerUrl("http://h/c/up");
        server.setUserName("u");
        server.setUserPassword("p");
        server.setVolume("v");
        // The key is set before the server is stored, so later deletes and lookups by key can find
        // it.
        server.setPrimaryKey();
        return server;
    }

    /**
     * Keeps the order that getServerList returns, so tests can check positions.
     */
    private List<String> names(Context context) {
        List<String> names = new ArrayList<>();
        for (Server server : manager.getServerList(context)) {
            names.add(server.getServerName());
        }
        return names;
    }

    @Test
    public void addUpdateAndDeleteKeepTheOrderList() {
        Context context = RuntimeEnvironment.getApplication();
        Server a = server("a");
        Server b = server("b");
        Server c = server("c");
        assertEquals(0, manager.addServer(context, a));
        manager.addServer(context, b);
        manager.addServer(context, c);
        assertEquals(List.of("a", "b", "c"), names(context));

        b.setServerName("b2");
        // The renamed entry keeps its place between "a" and "c".
        assertEquals(0, manager.updateServer(context, b));
        assertEquals(List.of("a", "b2", "c"), names(context));

        assertEquals(0, manager.deleteServer(context, b.getPrimaryKey()));
        assertEquals(List.of("a", "c"), names(context));
        assertNull(manager.getServer(context, b.getPrimaryKey()));
        manager.deleteServer(context, a.getPrimaryKey());
        manager.deleteServer(context, c.getPrimaryKey());
        assertTrue(manager.getServerList(context).isEmpty());
        // Adding again after the list is emptied gives a one-entry list.
        manager.addServer(context, a);
        assertEquals(List.of("a"), names(context));
    }

    /** A first start over stored destinations, one with an empty volume, with a default in the resources. */
    @Test
    public void defaultsJoinStoredDestinationsInTheList() {
        Context app = RuntimeEnvironment.getApplication();
        Server stored = server("a");
        stored.setVolume("");
        manager.addServer(app, stored);
        // Returns the same single default entry for any array id: a name, then URL, user, password
        // and volume.
        Resources defaults = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return new String[]{"既定XXX_XXXhttp://h/c/upXXX_XXXuXXX_XXXpXXX_XXXv"};
            }
        };
        // Only resources are swapped, so storage still comes from the application.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return defaults;
            }
        };
        assertEquals(0, ServerManager.setDefaultServerList(context));
        List<String> names = names(context);
        // Sorted because the test does not fix where defaults are placed among the stored entries.
        Collections.sort(names);
        assertEquals(List.of("a", "既定"), names);
        // The stored empty volume is kept and is not filled from the default's volume.
        assertEquals("", manager.getServerList(context).get(names(context).indexOf("a")).getVolume());
    }
}
