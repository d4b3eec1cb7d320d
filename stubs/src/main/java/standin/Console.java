// Console do servidor stand-in (nao e o Paper): le uma acao por linha da entrada padrao e a roda na
// thread principal entre os ticks (20 por segundo). As linhas region e clan do inicio sao o estado
// salvo do mundo e entram antes de o plug-in subir. Argumentos: stand-ins de plug-ins a deixar de fora
// (por exemplo WorldGuard), para ver o plug-in recusar a subida.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Console {
    private static final String END = "stop";

    private Console() {}

    public static void main(String[] args) throws InterruptedException {
        List<String> standIns = new ArrayList<>(List.of("WorldGuard", "PlaceholderAPI"));
        standIns.removeAll(Arrays.asList(args));
        StandInServer server = new StandInServer(new File("."), standIns);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();

        boolean started = false;
        long waitUntil = 0L;
        while (true) {
            String line = System.currentTimeMillis() >= waitUntil ? lines.poll() : null;
            String[] w = line == null ? new String[0] : line.trim().split(" +");
            if (line != null && !line.isBlank() && !w[0].startsWith("#")) {
                if (!started && !w[0].equals("region") && !w[0].equals("clan")) {
                    server.start();
                    started = true;
                }
                if (w[0].equals(END)) break;
                try {
                    if (w[0].equals("wait")) waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                    else perform(server, w, line.stripLeading());
                } catch (RuntimeException e) {
                    server.print("[server] Linha invalida (" + e.getMessage() + "): " + line.trim());
                }
            }
            server.tick();
            // Sleeping a flat 50 ms after each tick's work makes ticks run slower than Paper,
            // which keeps a fixed 50 ms pace.
            Thread.sleep(50L);
        }
        server.stop();
    }

    private static void perform(StandInServer server, String[] w, String line) {
        switch (w[0]) {
            case "region" -> server.region(w[1], w[2], i(w[3]), i(w[4]), i(w[5]), i(w[6]), i(w[7]), i(w[8]));
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "tp" -> server.tp(w[1], w[2], d(w[3]), d(w[4]), d(w[5]));
            case "quit" -> server.quit(w[1]);
            case "kick" -> server.kick(w[1]);
            case "clan" -> server.clan(w[1], Arrays.asList(w).subList(2, w.length));
            case "run" -> server.run(w[1], rest(line, 2));
            case "tab" -> server.tab(w[1], rest(line, 2));
            case "break" -> server.breakBlock(w[1], i(w[2]), i(w[3]), i(w[4]));
            case "papi" -> server.papi(w[1], rest(line, 2));
            default -> throw new IllegalArgumentException("acao desconhecida");
        }
    }

    // O resto da linha depois das n primeiras palavras, com os espacos como foram digitados
    // (o tab completa a ultima palavra, que pode estar vazia).
    private static String rest(String line, int n) {
        String[] parts = line.split(" +", n + 1);
        if (parts.length <= n) throw new IllegalArgumentException("falta a linha de comando");
        return parts[n];
    }

    private static int i(String s) { return Integer.parseInt(s); }

    private static double d(String s) { return Double.parseDouble(s); }
}
