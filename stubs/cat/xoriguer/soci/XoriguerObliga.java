// Stand-in for the maker's own check shared by its apps: neither its code nor its server is here.
// It asks nothing and leaves the app open.
package cat.xoriguer.soci;

import android.app.Activity;

final class XoriguerObliga {

    private XoriguerObliga() { }

    static void comprova(Activity activitat, String app) { }
}
