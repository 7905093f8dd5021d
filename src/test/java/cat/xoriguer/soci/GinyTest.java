/*
 * Tests for the home-screen widget. Each case saves a list of entries, has the shadow widget
 * manager create a widget, which runs Giny's update, and reads back the title and text lines. The
 * cases cover a day other than today, today, a weekday within the week, a distant date, the case
 * with nothing pending, and the taps on the microphone and the body.
 */
package cat.xoriguer.soci;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** La capsa de la pantalla d'inici i les seves dues línies. */
public class GinyTest extends Prova {

    /** Penja una capsa, que el sistema pinta amb onUpdate, sobre aquestes entrades. */
    private View capsa(String entrades) {
        // The entries string is a comma-separated list of JSON objects with single quotes and bare
        // keys, which org.json's parser accepts.
        desa("{entrades:[" + entrades + "]}");
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(ctx));
        // createWidget returns the new widget's id, and getViewFor gives back the view the
        // provider built for it.
        return m.getViewFor(m.createWidget(Giny.class, R.layout.giny));
    }

    private String[] linies(String entrades) {
        View v = capsa(entrades);
        // Index 0 is the title line and index 1 is the text line.
        return new String[]{((TextView) v.findViewById(R.id.giny_titol)).getText().toString(),
                ((TextView) v.findViewById(R.id.giny_text)).getText().toString()};
    }

    @Test
    public void laCapsaMostraLaProperaEntradaIObre() {
        // Tomorrow at 09:30 must read as "Demà 09:30" over the entry's text.
        String dema = "{text:'Pa', quan:'" + LocalDate.now().plusDays(1) + "T09:30'}";
        assertArrayEquals(new String[]{"Demà 09:30", "Pa"}, linies(dema));
        View v = capsa(dema);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The microphone opens MainActivity with the ESCOLTA action, while the body opens it with
        // no particular action.
        v.findViewById(R.id.giny_mic).performClick();
        assertEquals(MainActivity.ESCOLTA, app.getNextStartedActivity().getAction());
        v.findViewById(R.id.giny_cos).performClick();
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lesDuesLiniesSegonsElDia() {
        // One entry five minutes in the past and one marked done: neither counts, so the widget
        // shows its empty lines.
        assertArrayEquals(new String[]{"Apunta", "Res pendent"},
                linies("{text:'Passat', quan:'" + en(-5) + "'}, {text:'Fet', quan:'" + en(5) + "', fet:true}"));
        LocalDateTime aviat = LocalDateTime.now().plusMinutes(5);
        // Five minutes past 23:55 falls on the next day, so this case runs only when now plus five
        // minutes is still today.
        if (aviat.toLocalDate().equals(LocalDate.now())) {
            // An entry later today shows just the time, with the place joined to the text by " ·
            // "; the entry 30 minutes off is not shown, because the nearer one comes first.
            assertArrayEquals(new String[]{aviat.format(DateTimeFormatter.ofPattern("HH:mm")), "Pa · Fleca"},
                    linies("{text:'Pa', lloc:'Fleca', quan:'" + Magatzem.text(aviat) + "'}, {text:'Després', quan:'"
                            + en(30) + "'}"));
        }
        Locale ca = Locale.forLanguageTag("ca-ES");
        LocalDate tres = LocalDate.now().plusDays(3);
        // Three days ahead shows the short Catalan weekday name and the time; the place is not
        // added here, unlike the "Pa · Fleca" case, where the text does not name the place.
        assertArrayEquals(new String[]{tres.getDayOfWeek().getDisplayName(TextStyle.SHORT, ca) + " 08:00", "Pa a la fleca"},
                linies("{text:'Pa a la fleca', lloc:'Fleca', quan:'" + tres + "T08:00'}"));
        LocalDate lluny = LocalDate.now().plusDays(40);
        // Forty days ahead switches to day and short month name in Catalan.
        assertEquals(lluny.format(DateTimeFormatter.ofPattern("d MMM", ca)) + " 08:00",
                linies("{text:'Viatge', quan:'" + lluny + "T08:00'}")[0]);
    }
}
