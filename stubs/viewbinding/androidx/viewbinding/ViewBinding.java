// Stand-in for androidx.viewbinding (Android Gradle Plugin's view binding runtime), which no
// registry here serves: only the members the generated binding calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
