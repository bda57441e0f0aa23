/*
 * The README's start command: launches MainActivity under Robolectric against the catalog server
 * stand-in and prints what the main screen shows, tab by tab.
 */
package asia.jigong.jiying;

import org.junit.Test;

public class Start extends StoreTestBase {

    @Test
    public void start() {
        MainActivity a = startLoaded();
        System.out.println("吉应 main screen:");
        for (String t : texts(a.getWindow().getDecorView())) if (!t.isEmpty()) System.out.println("  " + t);
    }
}
