/*
 * Stand-in for the Google Fit sign-in, which these machines lack and no registry serves: it
 * grants every request at once.
 */
package stubs.fit;

import android.app.Activity;

import java.util.function.Consumer;

public class FitSignIn {
    public static void signIn(Activity activity, Consumer<Boolean> granted) {
        granted.accept(true);
    }
}
