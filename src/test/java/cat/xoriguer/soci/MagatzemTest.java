/*
 * Tests for how the store reads dates and times and works out the next time a repeating entry
 * comes round. Magatzem.data and Magatzem.hora are checked on good and bad text. Magatzem.seguent
 * is checked for weekly, daily, monthly and yearly rules from a fixed Friday. avancaRepeticio and
 * nthDia are checked last.
 */
package cat.xoriguer.soci;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.json.JSONObject;
import org.junit.Test;

/** Les dates i les repeticions del magatzem. */
public class MagatzemTest extends Prova {

    private static LocalDateTime d(String s) {
        return LocalDateTime.parse(s);
    }

    private static LocalDateTime seguent(String rep, String des) throws Exception {
        return Magatzem.seguent(new JSONObject(rep), d(des));
    }

    @Test
    public void llegeixDatesIHores() {
        // Seconds and the UTC offset are dropped, so 09:30:59+01:00 reads as 09:30; the text
        // "null", a date with no time and month 13 all give null.
        assertEquals(d("2026-03-05T09:30"), Magatzem.data("2026-03-05T09:30:59+01:00"));
        assertNull(Magatzem.data("null"));
        assertNull(Magatzem.data("2026-03-05"));
        assertNull(Magatzem.data("2026-13-05T09:30"));
        assertEquals(LocalTime.of(7, 15), Magatzem.hora("07:15", 8, 0));
        // Anything that is not a valid HH:mm, such as "9", "25:00" or null, falls back to the
        // given default of 08:00.
        assertEquals(LocalTime.of(8, 0), Magatzem.hora("9", 8, 0));
        assertEquals(LocalTime.of(8, 0), Magatzem.hora("25:00", 8, 0));
        assertEquals(LocalTime.of(8, 0), Magatzem.hora(null, 8, 0));
    }

    @Test
    public void lesRepeticionsPassenALaSeguentVegada() throws Exception {
        // 2026-03-06 és divendres.
        assertEquals(d("2026-03-09T09:00"), seguent("{t:'setmana', dies:[1,3]}", "2026-03-06T09:00"));
        // Day 9 is no weekday, and the result is the same Friday one week on.
        assertEquals(d("2026-03-13T09:00"), seguent("{t:'setmana', dies:[9]}", "2026-03-06T09:00"));
        assertEquals(d("2026-03-20T09:00"), seguent("{t:'setmana', n:2, dies:[1]}", "2026-03-06T09:00"));
        // An interval of 0 still moves one day forward.
        assertEquals(d("2026-03-07T09:00"), seguent("{t:'dia', n:0}", "2026-03-06T09:00"));
        // Day 31 from 31 January clamps to February's last day, the 28th in 2026.
        assertEquals(d("2026-02-28T09:00"), seguent("{t:'mes', dia:31}", "2026-01-31T09:00"));
        assertEquals(d("2027-03-06T09:00"), seguent("{t:'any'}", "2026-03-06T09:00"));
        // El segon dilluns i l'últim divendres del mes següent.
        assertEquals(d("2026-04-13T09:00"), seguent("{t:'mes', nth:2, dsem:1}", "2026-03-06T09:00"));
        // nth -1 picks the last Friday of April, the 24th.
        assertEquals(d("2026-04-24T09:00"), seguent("{t:'mes', nth:-1, dsem:5}", "2026-03-06T09:00"));
        // Un cinquè dilluns salta fins al mes que en té.
        assertEquals(d("2026-06-29T09:00"), seguent("{t:'mes', nth:5, dsem:1}", "2026-03-06T09:00"));
        // A rule of type 'cap' has no next time.
        assertNull(seguent("{t:'cap'}", "2026-03-06T09:00"));
    }

    @Test
    public void avancaRepeticioNomesMouLesPassades() throws Exception {
        LocalDateTime ara = d("2026-03-06T12:00");
        JSONObject e = new JSONObject("{quan:'2026-03-01T09:00', rep:{t:'dia'}}");
        assertTrue(Magatzem.avancaRepeticio(e, ara));
        // From 1 March, daily at 09:00, with now at 6 March 12:00: 6 March 09:00 is already past,
        // so the entry lands on 7 March.
        assertEquals("2026-03-07T09:00", e.getString("quan"));
        // The new time is in the future, so a second call changes nothing and returns false.
        assertFalse(Magatzem.avancaRepeticio(e, ara));
        assertFalse(Magatzem.avancaRepeticio(new JSONObject("{quan:'2026-03-01T09:00'}"), ara));
        // In March 2026 the Tuesdays are the 3rd, 10th, 17th, 24th and 31st; with 0 the result is
        // the last of them.
        assertEquals(LocalDate.of(2026, 3, 31), Magatzem.nthDia(LocalDate.of(2026, 3, 6), 0, 2));
    }
}
