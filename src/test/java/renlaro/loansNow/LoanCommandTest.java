/*
 * Drives LoansNow end to end through StandInServer, which reads plugin.yml and calls onEnable the
 * way a server starts a plugin. Each test starts a new server in its own temporary root and joins
 * ana with 500 and beto with 0. It then feeds command lines and compares the printed output
 * exactly. All printing goes through one PrintStream over a byte buffer, which run empties before
 * each batch. The plugin keeps config.yml and loans.json under root/plugins/LoansNow, so a test
 * can edit the config or restart the server and read the saved loans back.
 */
package renlaro.loansNow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Cada prueba arranca el servidor stand-in, que carga LoansNow desde plugin.yml como el comando de inicio
class LoanCommandTest {
    /**
     * JUnit gives every test its own empty directory, so config.yml is copied again from the jar
     * and no file written by another test is present.
     */
    @TempDir
    File root;
    /**
     * Both player messages and server lines land here; autoflush and UTF-8 keep accented text
     * comparable as soon as handle returns.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        startServer();
        // Only ana can lend at first, while beto holds nothing until he borrows.
        run("join ana 500", "join beto 0");
    }

    /**
     * Also used after stop() to restart on the same root, which is how the saved loans get read
     * back.
     */
    private void startServer() throws Exception {
        server = new StandInServer(root, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start();
    }

    // Escribe las líneas en el servidor y devuelve lo que imprimió
    private String run(String... lines) {
        // Emptying the buffer first means the returned text holds only this batch's output.
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpAndPlayerOnly() {
        String help = run("beto /prestamo");
        assertTrue(help.startsWith("[beto] [LoansNow] --- Préstamos ---\n"));
        assertTrue(help.endsWith("[beto] [LoansNow] /prestamo reload - Recarga la configuración\n"));
        // An unknown subcommand such as pagar prints exactly the same help as a bare /prestamo.
        assertEquals(help, run("beto /prestamo pagar"));
        assertEquals("[console] [LoansNow] Este comando solo lo pueden usar jugadores.\n", run("console /prestamo ofrecer beto 1 1"));
    }

    @Test
    void offerReachesBorrowerAndWarnsOfDebts() {
        String offer = run("ana /prestamo ofrecer beto 100 10");
        assertTrue(offer.contains("[ana] [LoansNow] Has ofrecido un préstamo a beto.\n"));
        assertTrue(offer.contains("[beto] ana te ofrece un préstamo de 100.0 con un 10.0% de interés.\n"));
        // 100 at 10% gives 100 + 100 × 10 / 100 = 110.0 to repay.
        assertTrue(offer.contains("[beto] Deberás devolver 110.0"));
        assertTrue(offer.contains("[beto] Escribe /prestamo aceptar ana o /prestamo rechazar ana.\n"));
        assertFalse(offer.contains("Aviso"));
        run("beto /prestamo aceptar ana");
        // Once beto has accepted, he has one active loan owing 110, so any new offer to him
        // carries the warning.
        assertTrue(run("ana /prestamo ofrecer beto 10 0").contains("[ana] [LoansNow] Aviso: este jugador ya tiene 1 préstamos activos con una deuda de 110"));
    }

    @Test
    void offerRefusals() {
        // Each line trips one refusal, in order: a missing interest, an offline name, lending to
        // oneself, two non-numbers ("diez" and NaN), a zero amount and a negative interest, and
        // 501 against ana's 500.
        String refusals = run("ana /prestamo ofrecer beto 100", "ana /prestamo ofrecer nadie 1 1", "ana /prestamo ofrecer ana 1 1",
                "ana /prestamo ofrecer beto diez 1", "ana /prestamo ofrecer beto NaN 1", "ana /prestamo ofrecer beto 0 1",
                "ana /prestamo ofrecer beto 1 -1", "ana /prestamo ofrecer beto 501 0");
        assertEquals("[ana] [LoansNow] Uso: /prestamo ofrecer <jugador> <cantidad> <interés%>\n"
                + "[ana] [LoansNow] Ese jugador no está conectado.\n"
                + "[ana] [LoansNow] No puedes prestarte dinero a ti mismo.\n"
                + "[ana] [LoansNow] La cantidad y el interés deben ser números.\n".repeat(2)
                + "[ana] [LoansNow] La cantidad debe ser mayor que 0 y el interés no puede ser negativo.\n".repeat(2)
                + "[ana] [LoansNow] No tienes suficiente dinero para ofrecer ese préstamo.\n", refusals);
    }

    @Test
    void acceptTakesNewestOfferAndChecksLender() throws Exception {
        assertEquals("[beto] [LoansNow] No tienes ofertas de préstamo pendientes de ese jugador.\n", run("beto /prestamo aceptar ana"));
        run("ana /prestamo ofrecer beto 450 0");
        // The two offers are made at different times so that accepting must pick the later one
        // (100), not the 450 one.
        Thread.sleep(5);
        run("ana /prestamo ofrecer beto 100 0");
        assertEquals("[beto] [LoansNow] Has aceptado el préstamo de ana.\n[ana] [LoansNow] beto ha aceptado tu préstamo.\n",
                run("beto /prestamo aceptar ana"));
        // 500 − 100 = 400 for ana, and 0 + 100 for beto.
        assertEquals("ana: 400.0\nbeto: 100.0\n", run("balance ana", "balance beto"));
        // The 450 offer is still pending, but ana now has only 400, so both sides are told and no
        // money moves.
        assertEquals("[beto] [LoansNow] El prestamista ya no tiene suficiente dinero para este préstamo.\n"
                + "[ana] [LoansNow] El préstamo a beto falló: no tienes suficiente dinero.\nana: 400.0\nbeto: 100.0\n",
                run("beto /prestamo aceptar ana", "balance ana", "balance beto"));
        assertEquals("[beto] [LoansNow] El prestamista no está conectado.\n", run("quit ana", "beto /prestamo aceptar ana"));
    }

    @Test
    void rejectWithLenderOffline() {
        run("ana /prestamo ofrecer beto 100 0", "quit ana");
        // Rejecting works while the lender is offline, and it removes the offer, so a second
        // reject finds nothing.
        assertEquals("[beto] [LoansNow] Has rechazado la oferta de préstamo.\n"
                + "[beto] [LoansNow] No tienes ninguna oferta pendiente de ana.\n",
                run("beto /prestamo rechazar ana", "beto /prestamo rechazar ana"));
        assertTrue(run("join ana 0", "beto /prestamo aceptar ana").contains("No tienes ofertas de préstamo pendientes"));
    }

    @Test
    void fullCollectionEndsLoanWithBorrowerOffline() {
        // caro holds 200 after borrowing 100 at 50%, owes 150, and then goes offline.
        run("join caro 100", "ana /prestamo ofrecer caro 100 50", "caro /prestamo aceptar ana", "quit caro");
        // The full 150 is taken from offline caro: ana 400 + 150 = 550, caro 200 − 150 = 50. The
        // loan ends, so a second collect finds nothing.
        assertEquals("[ana] [LoansNow] Has cobrado 150.0: el préstamo está saldado.\nana: 550.0\ncaro: 50.0\n"
                + "[ana] [LoansNow] caro no tiene préstamos activos contigo.\n",
                run("ana /prestamo cobrar caro", "balance ana", "balance caro", "ana /prestamo cobrar caro"));
    }

    @Test
    void partialCollectionCooldownAndNoFunds() {
        // beto owes caro 20 and ana 150, and holds 120 after both loans.
        run("join caro 100", "caro /prestamo ofrecer beto 20 0", "beto /prestamo aceptar caro",
                "ana /prestamo ofrecer beto 100 50", "beto /prestamo aceptar ana");
        // All of beto's 120 goes to ana, which is short of the 150 owed, so the loan stays open
        // with 30 left.
        assertEquals("[ana] [LoansNow] Has cobrado 120.0, una parte de la deuda.\n[beto] [LoansNow] Se te han cobrado 120.0 de tu préstamo.\n",
                run("ana /prestamo cobrar beto"));
        // A second collect right away is refused with a wait, and the pattern accepts either 30 or
        // 31 minutes.
        assertTrue(run("ana /prestamo cobrar beto").matches("\\[ana] \\[LoansNow] Debes esperar 3[01] minutos para volver a cobrar.\n"));
        // beto is now at 0, so caro gets nothing. beto lent nothing to ana, so the lookup depends
        // on who lent.
        assertEquals("[caro] [LoansNow] El prestatario no tiene dinero para pagar.\n[beto] [LoansNow] ana no tiene préstamos activos contigo.\n",
                run("caro /prestamo cobrar beto", "beto /prestamo cobrar ana"));
    }

    @Test
    void reloadNeedsPermissionAndRereadsConfig() throws Exception {
        assertEquals("[beto] [LoansNow] No tienes permiso para recargar la configuración.\n", run("beto /prestamo reload"));
        Path config = root.toPath().resolve("plugins/LoansNow/config.yml");
        // Changing the file on disk shows that reload reads config.yml again instead of keeping
        // the loaded text.
        Files.writeString(config, Files.readString(config).replace("Configuración recargada.", "Textos nuevos."));
        assertEquals("[ana] [LoansNow] Textos nuevos.\n", run("op ana", "ana /prestamo reload"));
    }

    @Test
    void tabCompletesSubcommandsAndOnlineNames() {
        // "c" matches only cobrar. After caro quits, the name list holds only online players; the
        // trailing space gives an empty argument that matches both. "B" matches beto regardless of
        // case.
        assertEquals("[cobrar]\n[ana, beto]\n[beto]\n",
                run("tab ana /prestamo c", "join caro 0", "quit caro", "tab ana /prestamo cobrar ", "tab ana /prestamo ofrecer B"));
    }

    @Test
    void loansAreReadBackAfterRestart() throws Exception {
        run("ana /prestamo ofrecer beto 100 50", "beto /prestamo aceptar ana");
        // stop() runs onDisable, which writes the active loan to loans.json.
        server.stop();
        assertTrue(Files.readString(root.toPath().resolve("plugins/LoansNow/loans.json")).contains("\"ACTIVE\""));
        startServer();
        // beto rejoins with 200 and pays the full 150. Because he is online this time, he also
        // gets the settled message.
        assertEquals("[ana] [LoansNow] Has cobrado 150.0: el préstamo está saldado.\n[beto] [LoansNow] Has pagado por completo tu préstamo a ana.\n",
                run("join ana 0", "join beto 200", "ana /prestamo cobrar beto"));
    }
}
