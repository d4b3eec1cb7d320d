/*
 * Drives the plug-in end to end on a fresh server in a temporary folder per test, checking chat,
 * action-bar and title lines, PlaceholderAPI answers and the SQLite rows it writes. editConfig
 * must run before server.start for the plug-in to read the edit at startup; later edits need
 * "dominar admin reload". Output is read through the shared cursor seen, so take returns only the
 * lines printed since the previous take or tail. store and stored reach the mine_ownership table
 * directly, and the tests use them only after stop or settle.
 */
package com.gallero.dominar;

import com.gallero.dominar.service.ClanService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Cada teste sobe o plug-in no servidor stand-in, como o console: regiao mina_norte, clas Red
// (Alice, Bob) e Blue (Carol), e o config.yml do plug-in com captura de 1 s verificada a cada tick.
class DominarPluginTest {
    /**
     * Five placeholders joined by single spaces, so one papi call yields owner, owner tag,
     * capturing, paused and progress in that order, e.g. "Blue Blue false false 0%" for an idle
     * mine owned by Blue.
     */
    private static final String PAPI_STATE = "%dominar_MinaNorte_owner% %dominar_MinaNorte_owner_tag% "
            + "%dominar_MinaNorte_capturing% %dominar_MinaNorte_paused% %dominar_MinaNorte_capture_progress%";

    /**
     * JUnit gives each test a new folder, so the config file and mines.db never carry over between
     * tests; both the server and the helpers resolve "plugins/Dominar/..." under it.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    /**
     * Index into server.output() of the first line take has not yet returned; take and tail both
     * move it to the end.
     */
    private int seen;

    @BeforeEach
    void setUp() throws IOException {
        server = new StandInServer(dir.toFile(), List.of("WorldGuard", "PlaceholderAPI"));
        // Corners (10,60,10) and (30,80,30): enter's (15,64,15) is inside, while the (0,64,0) used
        // to leave is outside because x 0 < 10.
        server.region("world", "mina_norte", 10, 60, 10, 30, 80, 30);
        server.clan("Red", List.of("Alice", "Bob"));
        server.clan("Blue", List.of("Carol"));
        // Arguments are (old, new) text pairs; a pair whose old text is absent from the bundled
        // config.yml changes nothing and raises no error.
        editConfig("duration-seconds: 900", "duration-seconds: 1", "check-interval-ticks: 20", "check-interval-ticks: 1");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void startEnablesCommandAndPlaceholders() {
        server.start();
        assertTrue(take().contains("[Dominar] Plugin iniciado."));
        server.join("Alice", false);
        enter("Alice");
        // No owner was set, so no defender rules apply and the capture starts at once.
        server.run("Alice", "dominar");
        assertTrue(take().contains("[Alice] Captura da Mina Norte iniciada!"));
        assertEquals("true", server.papi("Alice", "%dominar_MinaNorte_capturing%"));
    }

    @Test
    void startWithoutWorldGuardLeavesPluginDisabled() {
        // Shares the test folder but lists no WorldGuard, so the plug-in stays disabled and its
        // command is never registered.
        StandInServer bare = new StandInServer(dir.toFile(), List.of("PlaceholderAPI"));
        bare.start();
        assertFalse(bare.isEnabled());
        bare.run("console", "dominar admin list");
        // Stopped before output is read; bare.output() is read directly, so the seen cursor of
        // server is untouched.
        bare.stop();
        assertTrue(bare.output().contains("[console] Comando desconhecido: dominar"));
    }

    @Test
    void dominarFollowsTheCaptureRules() throws Exception {
        server.clan("Green", List.of("G1", "G2", "G3", "G4", "G5", "G6", "G7", "G8", "G9", "G10"));
        editConfig("world: world", "world: ''");
        server.start();
        // Dave belongs to no clan; G1 is the only Green member online at first.
        for (String p : List.of("Alice", "Carol", "Dave", "G1")) server.join(p, false);
        server.permission("Alice", "dominar.use", false);
        assertAnswer("Alice", "[Alice] Voce nao tem permissao.");
        server.permission("Alice", "dominar.use", true);
        // Mina sem mundo: as mesmas coordenadas em outro mundo ficam fora dela.
        server.tp("Alice", "nether", 15, 64, 15);
        assertAnswer("Alice", "[Alice] Voce nao esta em nenhuma mina.");
        enter("Dave");
        assertAnswer("Dave", "[Dave] Voce precisa de um cla para dominar uma mina.");
        // Dave is moved out so that the next refusal comes from Carol's presence alone.
        server.tp("Dave", "world", 0, 64, 0);
        enter("Alice");
        enter("Carol");
        assertAnswer("Alice", "[Alice] Ha jogadores de fora do seu cla na mina.");
        server.tp("Carol", "world", 0, 64, 0);
        // Ghost was never declared as a clan, so the plug-in cannot list its members.
        server.run("console", "dominar admin setowner MinaNorte Ghost");
        assertAnswer("Alice", "[Alice] Nao foi possivel verificar os membros do cla defensor.");
        // Green tem 10 membros: 1 online nao basta, 2 online (20%) liberam.
        server.run("console", "dominar admin setowner MinaNorte Green");
        assertAnswer("Alice", "[Alice] O cla defensor precisa de pelo menos 20% dos membros online.");
        // G2 makes 2 of Green's 10 members online: 2/10 = 20%, which meets the limit.
        server.join("G2", false);
        assertAnswer("Alice", "[Alice] Captura da Mina Norte iniciada! Fique na mina.");
        enter("Carol");
        // Carol is refused because Alice's capture is still running.
        assertAnswer("Carol", "[Carol] Ja existe uma captura em andamento na Mina Norte.");
        server.run("console", "dominar admin setowner MinaNorte Red");
        long before = lastActivity();
        // Five milliseconds let the millisecond timestamp move, so the strict > check below cannot
        // tie.
        Thread.sleep(5);
        assertAnswer("Alice", "[Alice] Seu cla ja domina esta mina.");
        // Asking for a mine the clan already owns still counts as activity for that clan.
        assertTrue(lastActivity() > before);
    }

    @Test
    void captureClockPausesResumesCancelsAndCompletes() throws Exception {
        server.start();
        server.join("Alice", false);
        server.join("Carol", false);
        // Blue owns the mine, so Carol, a Blue member online, is warned as soon as Red starts.
        server.run("console", "dominar admin setowner MinaNorte Blue");
        enter("Alice");
        server.run("Alice", "dominar");
        assertTrue(take().contains("[Carol] O cla Red esta capturando a Mina Norte! Defenda-a!"));
        server.tp("Alice", "world", 0, 64, 0);
        // With the attacker gone the capture is cancelled rather than paused, even after only a
        // few ticks.
        runFor(100);
        assertTrue(take().contains("[Alice] Captura da Mina Norte cancelada."));

        enter("Alice");
        server.run("Alice", "dominar");
        runFor(300);
        enter("Carol");
        // 1500 ms is past the 1 s duration, yet the capture does not finish while a Blue member is
        // inside.
        runFor(1500);
        String out = take();
        assertTrue(out.contains("[Alice] Captura da Mina Norte pausada: ha intrusos na mina."));
        assertFalse(out.contains("dominou"));
        server.tp("Carol", "world", 0, 64, 0);
        runFor(1500);
        out = take();
        assertTrue(out.contains("[Alice] Captura da Mina Norte retomada."));
        // The action bar shows the timer counting against the 1 s duration, formatted mm:ss.
        assertTrue(out.contains("[Alice actionbar] Capturando Mina Norte: 00:00/00:01"));
        assertTrue(out.contains("[console] O cla Red dominou a Mina Norte!"));
        assertTrue(out.contains("[Alice] Seu cla dominou a Mina Norte!"));
        // Lets pending writes finish before the database row is read.
        server.settle();
        assertTrue(stored("MinaNorte").startsWith("Red "));
    }

    @Test
    void enemyEnteringOwnedMineIsAlerted() {
        server.start();
        server.join("Alice", false);
        server.join("Carol", false);
        server.run("console", "dominar admin setowner MinaNorte Red");
        enter("Carol");
        // A single tick is enough for the invader's title and the clan-wide alert to Alice and
        // Carol.
        server.tick();
        String out = take();
        assertTrue(out.contains("[Carol title] Invasao! | Esta mina tem dono"));
        assertTrue(out.contains("[Carol] O cla Blue invadiu a Mina Norte!"));
        assertTrue(out.contains("[Alice] O cla Blue invadiu a Mina Norte!"));
    }

    @Test
    void adminListAndInfo() {
        server.start();
        server.run("console", "dominar admin setowner MinaNorte Red");
        server.run("console", "dominar admin list");
        // A mine with an owner but no capture is listed with "(inativa)".
        assertTrue(take().contains("[console] - MinaNorte → [Red] (inativa)"));
        // The mine id is matched without regard to case.
        server.run("console", "dominar admin info minanorte");
        String out = take();
        assertTrue(out.contains("[console] Regiao: mina_norte"));
        assertTrue(out.contains("[console] Dono: [Red]"));
    }

    @Test
    void adminSetownerAndRemoveowner() throws Exception {
        server.start();
        server.join("Alice", false);
        // The chat reply shows the clan as Red, while the owner placeholder returns the stored
        // "&cRed" unchanged.
        server.run("console", "dominar admin setowner MinaNorte &cRed");
        assertTrue(take().contains("[console] A Mina Norte agora pertence ao cla Red."));
        assertEquals("&cRed", server.papi("Alice", "%dominar_MinaNorte_owner%"));
        server.run("console", "dominar admin removeowner MinaNorte");
        assertTrue(take().contains("[console] A Mina Norte ficou sem dono."));
        server.settle();
        // A removed owner is stored as SQL NULL, which getString returns as null and the
        // concatenation prints as "null", with activity 0.
        assertEquals("null 0", stored("MinaNorte"));
    }

    @Test
    void adminResetCancelsCaptureWhileRemoveownerLeavesIt() {
        server.start();
        server.join("Alice", false);
        enter("Alice");
        server.run("Alice", "dominar");
        server.run("console", "dominar admin removeowner MinaNorte");
        // Removing the owner leaves the running capture alone.
        assertEquals("true", server.papi("Alice", "%dominar_MinaNorte_capturing%"));
        server.run("console", "dominar admin reset MinaNorte");
        assertTrue(take().contains("[console] A Mina Norte foi resetada."));
        assertEquals("false", server.papi("Alice", "%dominar_MinaNorte_capturing%"));
    }

    @Test
    void adminReloadReadsTheEditedConfig() throws IOException {
        server.start();
        // Edits the file written by setUp after startup, so only the reload below makes it
        // visible.
        editConfig("display-name: Mina Norte", "display-name: Mina Velha");
        server.run("console", "dominar admin reload");
        server.run("console", "dominar admin info MinaNorte");
        String out = take();
        assertTrue(out.contains("[console] Configuracao recarregada."));
        assertTrue(out.contains("[console] Display: Mina Velha"));
    }

    @Test
    void adminAnswersUsageUnknownMineAndNoPermission() {
        server.start();
        server.join("Carol", false);
        server.run("console", "dominar admin");
        server.run("console", "dominar admin info");
        server.run("console", "dominar admin reset Nope");
        server.run("Carol", "dominar admin list");
        // tail(4) takes the last four lines, one reply per command; the last one is Carol's
        // refusal for lacking admin rights.
        assertEquals(List.of(
                "[console] Uso: /dominar admin <list|info|setowner|removeowner|reset|reload> [mina] [cla]",
                "[console] Uso: /dominar admin <list|info|setowner|removeowner|reset|reload> [mina] [cla]",
                "[console] Mina Nope nao encontrada.",
                "[Carol] Voce nao tem permissao."), tail(4));
    }

    @Test
    void tabCompletesSubcommandsAndMineIdsInAnyCase() {
        server.start();
        assertEquals(List.of("admin"), server.tab("console", "dominar "));
        assertEquals(List.of("info"), server.tab("console", "dominar admin in"));
        // The lowercase "m" still completes the mixed-case id MinaNorte.
        assertEquals(List.of("MinaNorte"), server.tab("console", "dominar admin info m"));
    }

    @Test
    void onlyOwnersBreakInOwnedMineAndTheirBreakIsActivity() throws Exception {
        editConfig("world: world", "world: ''");
        server.start();
        for (String p : List.of("Alice", "Carol", "Dave")) server.join(p, false);
        // Before any owner is set anyone may break blocks there.
        assertTrue(server.breakBlock("Carol", 15, 64, 15));
        server.run("console", "dominar admin setowner MinaNorte Red");
        assertFalse(server.breakBlock("Carol", 15, 64, 15));
        assertTrue(take().contains("[Carol] Voce nao pode minerar na mina de outro cla."));
        // Dave has no clan and is refused like a member of another clan.
        assertFalse(server.breakBlock("Dave", 15, 64, 15));
        server.tp("Carol", "nether", 0, 64, 0);
        // After the move to the nether the same block coordinates fall outside the mine, so Carol
        // may break.
        assertTrue(server.breakBlock("Carol", 15, 64, 15));
        long before = lastActivity();
        Thread.sleep(5);
        // The owner's own break succeeds and updates the clan's last activity.
        assertTrue(server.breakBlock("Alice", 15, 64, 15));
        assertTrue(lastActivity() > before);
    }

    @Test
    void joinRefreshesActivityAndQuitClearsPresence() throws Exception {
        server.start();
        server.run("console", "dominar admin setowner MinaNorte Red");
        long before = lastActivity();
        Thread.sleep(5);
        // A member of the owning clan joining counts as activity.
        server.join("Alice", false);
        assertTrue(lastActivity() > before);
        server.join("Carol", false);
        enter("Carol");
        server.tick();
        assertTrue(take().contains("[Carol] O cla Blue invadiu a Mina Norte!"));
        server.tick();
        // A second tick with Carol still inside repeats no alert.
        assertFalse(take().contains("invadiu"));
        // Sem tick entre sair e voltar: so o listener de saida limpa a presenca.
        server.quit("Carol");
        server.join("Carol", false);
        enter("Carol");
        server.tick();
        assertTrue(take().contains("[Carol] O cla Blue invadiu a Mina Norte!"));
    }

    @Test
    void inactiveOwnerLosesMineWhileRecentAndUnknownActivityStay() throws Exception {
        // Sets the inactivity check to every minute and adds two extra mines by inserting YAML
        // right after MinaNorte's display-name line, so the indentation must match the mines
        // section.
        editConfig("check-interval-minutes: 60", "check-interval-minutes: 1", "    display-name: Mina Norte\n",
                "    display-name: Mina Norte\n  MinaSul:\n    region: mina_sul\n  MinaLeste:\n    region: mina_leste\n");
        server.start();
        // Starting once lets the plug-in create mines.db with its table; store then inserts rows
        // while the server is stopped.
        server.stop();
        long now = System.currentTimeMillis();
        // Red last active 3 days ago (3 * 24 * 3600 * 1000 ms), Blue 1 hour ago, and Green with 0.
        store("MinaNorte", "Red", now - 3L * 24 * 3600 * 1000);
        store("MinaSul", "Blue", now - 3600 * 1000);
        store("MinaLeste", "Green", 0L);
        server.start();
        // 60 * 20 = 1200 ticks, one minute at 20 ticks per second, enough for one inactivity
        // check.
        for (int i = 0; i < 60 * 20; i++) server.tick();
        server.run("console", "dominar admin list");
        String out = take();
        assertTrue(out.contains("[console] A Mina Norte foi liberada: o cla Red ficou inativo."));
        assertTrue(out.contains("[console] - MinaNorte → sem dono"));
        assertTrue(out.contains("[console] - MinaSul → [Blue]"));
        // Activity 0 does not count as inactive: Green keeps MinaLeste, as Blue keeps MinaSul
        // after one hour.
        assertTrue(out.contains("[console] - MinaLeste → [Green]"));
    }

    @Test
    void placeholdersShowOwnerAndCaptureState() throws IOException {
        // Replaces the duration-seconds: 1 that setUp already wrote, giving a 2 s capture.
        editConfig("duration-seconds: 1", "duration-seconds: 2");
        server.start();
        server.join("Alice", false);
        server.join("Carol", false);
        server.run("console", "dominar admin setowner MinaNorte Blue");
        assertEquals("Blue Blue false false 0%", server.papi("Alice", PAPI_STATE));
        enter("Alice");
        server.run("Alice", "dominar");
        runFor(1000);
        // About 1 s into 2 s, progress must lie between 1% and 99%; the lowercase mine id in the
        // placeholder still resolves.
        assertTrue(server.papi("Alice", "%dominar_minanorte_capture_progress%").matches("[1-9][0-9]?%"));
        enter("Carol");
        runFor(100);
        // Carol, a member of the owning clan Blue, entering pauses the capture.
        assertTrue(server.papi("Alice", PAPI_STATE).startsWith("Blue Blue true true "));
        // An unknown mine or an unknown field is left as the literal placeholder text.
        assertEquals("%dominar_Nope_owner% %dominar_MinaNorte_color%",
                server.papi("Alice", "%dominar_Nope_owner% %dominar_MinaNorte_color%"));
    }

    @Test
    void normalizeStripsColorsAndRejectsEmptyValues() {
        // Trims spaces and strips each § code: " §aA§lBC " becomes "ABC".
        assertEquals("ABC", ClanService.normalize(" §aA§lBC "));
        assertNull(ClanService.normalize(null));
        // Empty text, text that is only a color code, "none", "NULL" and the clan-tag placeholder
        // left unreplaced all count as no clan.
        for (String empty : List.of("", "§c", "none", "NULL", "%uclans_player_tag%")) {
            assertNull(ClanService.normalize(empty));
        }
    }

    @Test
    void ownershipSurvivesRestartAndShutdownSavesActivity() throws Exception {
        server.start();
        server.run("console", "dominar admin setowner MinaNorte Red");
        server.join("Alice", false);
        // Keeps the break's timestamp later than the setowner one.
        Thread.sleep(5);
        // Atividade dentro de 30 s da ultima gravacao fica so em memoria ate o desligamento.
        server.breakBlock("Alice", 15, 64, 15);
        long last = lastActivity();
        server.stop();
        // After stop the row holds exactly the activity time last shown by admin info.
        assertEquals("Red " + last, stored("MinaNorte"));
        server.start();
        server.join("Bob", false);
        // After restart Bob, another Red member, sees the owner read back from the database.
        assertEquals("Red", server.papi("Bob", "%dominar_MinaNorte_owner%"));
    }

    /**
     * Discards any pending output first, so the checked answer holds only the reply to "dominar";
     * the answer is printed if the check fails.
     */
    private void assertAnswer(String player, String expected) {
        take();
        server.run(player, "dominar");
        String answer = take();
        assertTrue(answer.contains(expected), answer);
    }

    private void enter(String player) {
        server.tp(player, "world", 15, 64, 15);
    }

    /**
     * Uses real time with one tick about every 50 ms, so 1500 ms gives roughly 30 ticks; the exact
     * count depends on timing. An interrupt ends the test with IllegalStateException.
     */
    private void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            server.tick();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** What was printed since the last call. */
    private String take() {
        List<String> out = server.output();
        // Joined with newlines, so contains can match a single line anywhere in the block.
        String text = String.join("\n", out.subList(seen, out.size()));
        seen = out.size();
        return text;
    }

    /**
     * Ignores seen when reading but moves it to the end; asking for more lines than were printed
     * makes subList throw.
     */
    private List<String> tail(int n) {
        List<String> out = server.output();
        seen = out.size();
        return out.subList(out.size() - n, out.size());
    }

    private long lastActivity() {
        server.run("console", "dominar admin info MinaNorte");
        // take also consumes any output printed before this call, so earlier lines are lost to
        // later checks.
        Matcher m = Pattern.compile("Ultima atividade: (\\d+)").matcher(take());
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    /**
     * Pairs run in order and String.replace changes every occurrence; an odd count throws on
     * pairs[i + 1]. Without a file yet it starts from the config.yml resource on the test
     * classpath.
     */
    private void editConfig(String... pairs) throws IOException {
        Path config = dir.resolve("plugins/Dominar/config.yml");
        String text;
        if (Files.exists(config)) {
            text = Files.readString(config);
        } else {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        for (int i = 0; i < pairs.length; i += 2) text = text.replace(pairs[i], pairs[i + 1]);
        Files.createDirectories(config.getParent());
        Files.writeString(config, text);
    }

    private Connection database() throws SQLException {
        // Opens a new SQLite connection to the plug-in's mines.db for each call; callers close it
        // with try-with-resources.
        return DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/Dominar/mines.db"));
    }

    private void store(String mine, String owner, long lastActivity) throws SQLException {
        try (Connection c = database();
             PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO mine_ownership VALUES (?, ?, ?, 0)")) {
            ps.setString(1, mine);
            ps.setString(2, owner);
            ps.setLong(3, lastActivity);
            ps.executeUpdate();
        }
    }

    /** Owner and last activity of the stored row, as "owner activity". */
    private String stored(String mine) throws SQLException {
        try (Connection c = database();
             PreparedStatement ps = c.prepareStatement("SELECT owner_clan, last_activity FROM mine_ownership WHERE mine_id = ?")) {
            ps.setString(1, mine);
            try (ResultSet rs = ps.executeQuery()) {
                // Fails the test when the mine has no stored row.
                assertTrue(rs.next());
                return rs.getString(1) + " " + rs.getLong(2);
            }
        }
    }
}
