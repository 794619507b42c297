package led.android.clubsaul;

import led.android.comoapp.ComoAppActivity;

/**
 * The LED main-activity class.
 */
public class ClubSaulActivity extends ComoAppActivity {
}
