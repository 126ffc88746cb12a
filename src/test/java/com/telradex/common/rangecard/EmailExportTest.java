/*
 * Sends range-card and GPS-target exports by email to a MailerStandIn and checks what it received,
 * then checks the failure path. Each test opens MailerStandIn with the property name
 * common.mailer.url in try-with-resources. The sender reports through the shared handler, which
 * writes "ok" or "failed: " plus the message into outcome, and the tests poll that queue for up to
 * 10 seconds because the result arrives through a callback. reset clears solver_level and the
 * mailer property after each test.
 */
package com.telradex.common.rangecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telmerel.bdx.Service.MailerStandIn;
import com.telradex.common.HostApp;
import com.telradex.common.Preferences;
import com.telradex.common.core.SolverServiceTest;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Rangecard;
import com.telradex.common.model.RangecardSettings;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class EmailExportTest {

    /** What the export reports to its handler: "ok" or "failed: message". */
    private final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
    private final ExportResult handler = new ExportResult() {
        public void ExportSucceeded() { outcome.add("ok"); }
        public void ExportFailed(String error) { outcome.add("failed: " + error); }
    };

    @After
    public void reset() {
        Preferences.solver_level = 0;
        // System properties last for the whole JVM, so the path rewritten by the failure test must
        // not leak into later tests.
        System.clearProperty("common.mailer.url");
    }

    @Test
    public void rangeCardReachesTheMailerWithItsParametersAndRows() throws Exception {
        // Level 3 is enough for the solver to return real values at these ranges, as
        // SolverServiceTest shows at 300 and 1000.
        Preferences.solver_level = 3;
        Rangecard card = new Rangecard(new GunProfile(), SolverServiceTest.standardDay());
        card.settings = new RangecardSettings();
        card.settings.minRange = 100;
        card.settings.maxRange = 300;
        card.settings.step = 100;
        // 100 to 300 in steps of 100 gives the three rows 100, 200 and 300, as asserted further
        // down.
        card.generate();
        // Names R100, R200 and R300 are set after generate, so the Name column has known text to
        // look for.
        for (Solution s : card.rows) s.name = "R" + (int) s.range;

        RangecardExport export = new RangecardExport();
        export.title = "Ridge card";
        export.parameters.add(new RangecardParameter("MV", "fps", "2650"));
        export.columns.add(new RangecardColumn("Name", "name", FieldFormatter.FIELD_STRING));
        export.columns.add(new RangecardColumn("Drop", "drop", FieldFormatter.FIELD_DROP));
        export.solutionList = card.rows;
        // capitalizeUnits turns the fps unit into FPS in the output, as the parameter check below
        // shows.
        export.capitalizeUnits = true;

        try (MailerStandIn mailer = new MailerStandIn("common.mailer.url")) {
            // The subject has a degree sign, an en dash and an ampersand, so the check below shows
            // such characters arrive unchanged.
            EmailExport email = new EmailExport("shooter@localhost", "Card 5° – ridge & valley", export);
            email.handler = handler;
            email.sendEmail();
            // poll gives null after 10 seconds with no outcome, which fails this equality.
            assertEquals("ok", outcome.poll(10, TimeUnit.SECONDS));

            assertEquals(1, mailer.messages.size());
            Map<String, String> mail = mailer.messages.get(0);
            assertEquals("shooter@localhost", mail.get("email"));
            assertEquals("Card 5° – ridge & valley", mail.get("subject"));
            String body = mail.get("body");
            // The whole body must equal generateHTML's output, so the mailer receives exactly that
            // HTML with nothing added.
            assertEquals(email.generateHTML(), body);
            assertTrue(body.contains("<h2>Ridge card</h2>"));
            // Each parameter renders as a bold name, then the value, then the bold unit in
            // brackets.
            assertTrue(body.contains("<b>MV</b>: 2650 [<b>FPS</b>]"));
            assertEquals(3, card.rows.size());
            for (Solution s : card.rows) {
                // Each row is one table row with cells in column order; the drop text comes from
                // FieldFormatter itself so the expected string matches whatever units FIELD_DROP
                // uses.
                assertTrue(body, body.contains("<tr><td>R" + (int) s.range + "</td><td>"
                        + FieldFormatter.Format(s.drop, FieldFormatter.FIELD_DROP) + "</td></tr>"));
            }
        }
    }

    @Test
    public void gpsTargetsReachTheMailerWithTheirOwnAndTheirSolutionsFields() throws Exception {
        GPSTargetExport export = new GPSTargetExport();
        export.title = "Targets";
        // Column field names are property paths: extra and sourceDistance on the GPSTarget,
        // solution.elevation one level down on its Solution.
        export.columns.add(new RangecardColumn("Target", "extra", FieldFormatter.FIELD_STRING));
        export.columns.add(new RangecardColumn("Distance", "sourceDistance", FieldFormatter.FIELD_RANGE));
        export.columns.add(new RangecardColumn("Elevation", "solution.elevation", FieldFormatter.FIELD_EL));
        // Two targets, T1 at 400 with elevation 2.5 and T2 at 800 with elevation 5.0.
        for (int i = 1; i <= 2; i++) {
            GPSTarget t = new GPSTarget();
            t.extra = "T" + i;
            t.sourceDistance = 400 * i;
            t.solution.elevation = 2.5 * i;
            export.solutionList.add(t);
        }

        try (MailerStandIn mailer = new MailerStandIn("common.mailer.url")) {
            EmailGPSExport email = new EmailGPSExport("spotter@localhost", "Targets", export);
            email.handler = handler;
            email.sendEmail();
            assertEquals("ok", outcome.poll(10, TimeUnit.SECONDS));

            Map<String, String> mail = mailer.messages.get(0);
            assertEquals("spotter@localhost", mail.get("email"));
            String body = mail.get("body");
            assertEquals(email.generateHTML(), body);
            for (GPSTarget t : export.solutionList) {
                assertTrue(body, body.contains("<tr><td>" + t.extra + "</td><td>"
                        + FieldFormatter.Format(t.sourceDistance, FieldFormatter.FIELD_RANGE) + "</td><td>"
                        + FieldFormatter.Format(t.solution.elevation, FieldFormatter.FIELD_EL) + "</td></tr>"));
            }
        }
    }

    @Test
    public void aMailerErrorIsReportedAsAFailedExport() throws Exception {
        try (MailerStandIn mailer = new MailerStandIn("common.mailer.url")) {
            // a path the mailer does not serve: it answers 404
            System.setProperty("common.mailer.url", System.getProperty("common.mailer.url").replace("/mail.php", "/gone.php"));
            // An empty RangecardExport is enough because the request goes to a path the mailer
            // does not serve.
            EmailExport email = new EmailExport("shooter@localhost", "Card", new RangecardExport());
            email.handler = handler;
            email.sendEmail();
            String result = outcome.poll(10, TimeUnit.SECONDS);
            assertNotNull(result);
            // The handler's prefix shows the error went through ExportFailed, not ExportSucceeded.
            assertTrue(result, result.startsWith("failed: "));
            // The mailer recorded nothing, so the failure report is the only trace of the send.
            assertTrue(mailer.messages.isEmpty());
        }
    }
}
