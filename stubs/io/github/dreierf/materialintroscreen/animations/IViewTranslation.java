// Stand-in for material-intro-screen's IViewTranslation (library not served by Maven Central):
// moves or fades a view by how far the page change has gone (0 to 1).
package io.github.dreierf.materialintroscreen.animations;

import android.view.View;

public interface IViewTranslation {
    void translate(View view, float percentage);
}
