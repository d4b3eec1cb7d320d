// Stand-in da API do Paper (org.bukkit.configuration.file.YamlConfiguration): le o arquivo com o SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    // Como no Paper, um arquivo ausente ou invalido vira uma configuracao vazia.
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new YamlConfiguration(new Yaml().load(in) instanceof Map<?, ?> map ? map : null);
        } catch (IOException | RuntimeException e) {
            // Unlike Bukkit, a missing file is also logged here.
            Logger.getLogger("Server").severe("Nao foi possivel ler " + file + ": " + e.getMessage());
            return new YamlConfiguration(null);
        }
    }
}
