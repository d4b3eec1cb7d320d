// Stand-in do plug-in de clas (nao e o plug-in real): expansao "uclans" do PlaceholderAPI que
// responde player_tag e clan_members_count_<tag> com as associacoes dadas pelo console.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

final class ClanExpansion extends PlaceholderExpansion {
    private static final String COUNT = "clan_members_count_";
    /** Nome do jogador em minusculas -> tag do cla. */
    private final Map<String, String> tags = new ConcurrentHashMap<>();

    // A tag "-" tira os jogadores de qualquer cla.
    void set(String tag, String player) {
        if (tag.equals("-")) tags.remove(player.toLowerCase(Locale.ROOT));
        else tags.put(player.toLowerCase(Locale.ROOT), tag);
    }

    @Override public String getIdentifier() { return "uclans"; }
    @Override public String getAuthor() { return "stand-in"; }
    @Override public String getVersion() { return "1.0"; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params.equals("player_tag")) {
            return player == null ? "" : tags.getOrDefault(player.getName().toLowerCase(Locale.ROOT), "");
        }
        if (params.startsWith(COUNT)) {
            // Membros offline tambem contam; um cla sem membros e desconhecido.
            String tag = params.substring(COUNT.length());
            long count = tags.values().stream().filter(tag::equalsIgnoreCase).count();
            return count == 0 ? null : Long.toString(count);
        }
        return null;
    }
}
