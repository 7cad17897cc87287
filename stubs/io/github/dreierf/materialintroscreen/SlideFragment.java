// Stand-in for material-intro-screen's SlideFragment (library not served by Maven Central):
// an intro page that names its background and buttons colour resources.
package io.github.dreierf.materialintroscreen;

import androidx.fragment.app.Fragment;

public abstract class SlideFragment extends Fragment {
    public abstract int backgroundColor();

    public abstract int buttonsColor();
}
