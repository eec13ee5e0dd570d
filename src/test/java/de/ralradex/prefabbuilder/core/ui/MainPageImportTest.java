/*
 * The import view of the main screen, driven through the page's own bindings by a moderator: a plan
 * file listed from the import folder is imported into the library, a file gone since the listing is
 * reported; a plan is downloaded from an http address (a loopback server started here) under the
 * name typed in, and an empty address is refused.
 */
package de.ralradex.prefabbuilder.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import de.ralradex.prefabbuilder.core.perm.Perms;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MainPageImportTest {

    private static final String PLAN = "{\"blocks\":[{\"x\":0,\"y\":0,\"z\":0,\"name\":\"Rock_Stone\"},"
            + "{\"x\":0,\"y\":1,\"z\":0,\"name\":\"Soil_Dirt\"}]}";

    @Test
    void importsAPlanFileFromTheImportFolder() throws Exception {
        MainPageSession.freshServer(Map.of());
        Path file = Files.writeString(Files.createDirectories(Path.of("import")).resolve("imptest_shed.json"), PLAN);
        try (var s = new MainPageSession("Imke", Perms.GROUP_MOD)) {
            s.click("#TabLibrary");
            s.click("#OpenImport");
            s.await("#ImpFiles[0] #Name.Text", "imptest_shed.json");
            s.click("#ImpFiles[0] #Import");
            s.await("#ImpResult.Text", "Importiert: Imptest Shed");
            assertEquals("2 Blöcke · 2 Blocksorten", s.value("#ImpDetails[0].Text"));
            s.click("#ImpOpen");
            s.click("#Search", "@Search", "imptest");
            assertEquals("1 × 2 × 1 · 2 Blöcke · Very Easy (1/5)", s.value("#LibEntries[0] #Detail.Text"));

            // The file goes away after it was listed: the listed row now reports it missing.
            s.click("#OpenImport");
            s.await("#ImpFiles[0] #Name.Text", "imptest_shed.json");
            Files.delete(file);
            s.click("#ImpFiles[0] #Import");
            s.await("#ImpResult.Text", "Datei nicht gefunden: imptest_shed.json");
            assertEquals("#e07a6a", s.value("#ImpResult.Style.TextColor"));
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(Path.of("prefabs/imptest_shed.prefab.json"));
        }
    }

    @Test
    void importsAPlanFromAnHttpAddress() throws Exception {
        MainPageSession.freshServer(Map.of());
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/plans/cabin.prefab.json", x -> {
            byte[] body = PLAN.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        web.start();
        try (var s = new MainPageSession("Urs", Perms.GROUP_MOD)) {
            s.click("#TabLibrary");
            s.click("#OpenImport");
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/plans/cabin.prefab.json";
            s.click("#ImpUrlGo", "@Url", url, "@Name", "imptest_cabin");
            s.await("#ImpResult.Text", "Importiert: Imptest Cabin");
            assertEquals(url, s.value("#ImpUrl.Value"));
            assertEquals(PLAN, Files.readString(Path.of("prefabs/imptest_cabin.prefab.json")));

            s.click("#ImpUrlGo", "@Url", " ", "@Name", "");
            assertEquals("Please enter an address.", s.shown("#Feedback.Text"));
        } finally {
            web.stop(0);
            Files.deleteIfExists(Path.of("prefabs/imptest_cabin.prefab.json"));
        }
    }
}
