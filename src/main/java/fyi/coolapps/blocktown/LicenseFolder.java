package fyi.coolapps.blocktown;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/// The server-wide license folder: `plugins/../.coolapps/<Plugin>/`. It lies outside the worlds
/// and outside the plugin's own folder, so that a reset keeps the license. Where it cannot be
/// written, the plugin's data folder is used instead.
final class LicenseFolder {

    /// The server-wide folder, shared by the plugins that keep their licenses there.
    static final String SHARED = ".coolapps";

    /// The copy of the license key.
    static final String KEY_FILE = "license-key.properties";

    /// The note in the shared folder that says what it is for.
    static final String README = "README.txt";

    private LicenseFolder() {
        // static helpers only
    }

    /// `plugins/../.coolapps/<id>`, from the data folder `plugins/<Plugin>/`, without the folder
    /// having to exist. Where the data folder has no grandparent, its parent or the data folder
    /// itself takes the server folder's place.
    static File of(File dataFolder, String id) {
        // For a data folder plugins/Blocktown in the server folder, this gives
        // <server>/.coolapps/<id>. The path is made absolute first, so a relative data folder
        // still has parents.
        File own = dataFolder.getAbsoluteFile();
        File plugins = own.getParentFile();
        File server = plugins == null ? null : plugins.getParentFile();
        // These fallbacks apply only near the filesystem root.
        File base = server != null ? server : (plugins != null ? plugins : own);
        return new File(new File(base, SHARED), id);
    }

    /// Creates the folder, checks that it can be written, writes the README and moves the files
    /// in `names` over from `dataFolder` where they are not there yet. When anything fails, the
    /// copies made are removed again, a warning is logged and `dataFolder` is returned.
    static File prepare(File dataFolder, String id, Logger log, String... names) {
        File home = of(dataFolder, id);
        List<File> copied = new ArrayList<>();
        try {
            if (!home.isDirectory() && !home.mkdirs()) {
                throw new IOException("it cannot be created");
            }
            // isDirectory() does not prove the folder is writable, so an empty file is written and
            // deleted; a failure lands in the catch below.
            File probe = new File(home, ".write-test");
            Files.write(probe.toPath(), new byte[0]);
            Files.delete(probe.toPath());
            // The README goes one level up, into .coolapps itself.
            readme(home.getParentFile());
            // copy everything first, delete the originals only after all copies are made
            List<File> old = new ArrayList<>();
            for (String name : names) {
                File from = new File(dataFolder, name);
                File to = new File(home, name);
                // A file already in the new folder is never overwritten, so a second start moves
                // nothing.
                if (from.isFile() && !to.exists()) {
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                    copied.add(to);
                    old.add(from);
                }
            }
            // Originals are deleted only after every copy succeeded. If a delete fails, the file
            // is removed on exit.
            for (File f : old) {
                if (!f.delete()) {
                    f.deleteOnExit();
                }
            }
            if (!copied.isEmpty()) {
                log.info("The license moved to " + shown(home)
                        + " in the server's folder, where a world reset does not reach it.");
            }
            return home;
        } catch (IOException | RuntimeException e) {
            // undo half a move
            for (File f : copied) {
                if (!f.delete()) {
                    f.deleteOnExit();
                }
            }
            log.warning(shown(home) + " in the server's folder cannot be written ("
                    + e.getMessage() + "): the license stays in " + shown(dataFolder)
                    + ", and deleting that folder takes it away.");
            return dataFolder;
        }
    }

    /// Whether `home` lies in the shared folder.
    static boolean shared(File home) {
        File parent = home.getAbsoluteFile().getParentFile();
        // This is true only when the direct parent is named ".coolapps"; the data folder fallback
        // never is.
        return parent != null && SHARED.equals(parent.getName());
    }

    /// The folder with its parent, for messages, without the rest of the path.
    static String shown(File folder) {
        File f = folder.getAbsoluteFile();
        File parent = f.getParentFile();
        return (parent == null ? "" : parent.getName() + "/") + f.getName() + "/";
    }

    /// The key copy in the shared folder; empty when there is none, it cannot be read, or
    /// `home` is not in the shared folder.
    static String savedKey(File home) {
        if (!shared(home)) {
            return "";
        }
        File f = new File(home, KEY_FILE);
        if (!f.isFile()) {
            return "";
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
        // The key is trimmed but not normalized; License.normalize does the rest.
        return p.getProperty("key", "").trim();
    }

    /// Writes the key copy, or deletes it for an empty key. `true` when that worked, when the
    /// copy already matches, or when `home` is not in the shared folder.
    static boolean saveKey(File home, String key, String configFile) {
        if (!shared(home)) {
            return true;
        }
        String k = key == null ? "" : key.trim();
        File f = new File(home, KEY_FILE);
        // When the copy already matches, nothing is written.
        if (k.equals(savedKey(home)) && (k.isEmpty() || f.isFile())) {
            return true;
        }
        if (k.isEmpty()) {
            // A missing file counts as success.
            return f.delete() || !f.exists();
        }
        Properties p = new Properties();
        p.setProperty("key", k);
        // The key file is replaced only after the new content is fully written to the temporary
        // file, so a failed write leaves the old copy intact.
        File tmp = new File(home, KEY_FILE + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "A copy of license.key in " + configFile + ". When the plugin"
                        + " writes that file anew (its folder was reset), the key goes back"
                        + " in it. \"license deactivate\" removes this copy.");
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            if (!tmp.delete()) {
                tmp.deleteOnExit();
            }
            return false;
        }
    }

    /// Writes the README into the shared folder unless it is already there.
    private static void readme(File shared) throws IOException {
        File f = new File(shared, README);
        // An existing README, possibly edited, is left as it is.
        if (f.exists()) {
            return;
        }
        String nl = System.lineSeparator();
        String text = String.join(nl,
                "Example Works plugins (https://plugins.example/) keep their licenses here.",
                "",
                "Each plugin with a license key has its own folder: a copy of the key and what the",
                "store (Polar) last said about it, with this server's activation. It is outside the",
                "worlds and outside the plugins' own folders, so that resetting the world, or",
                "deleting a plugin's folder, does not take the license away: the plugin comes back",
                "with it, on the same activation.",
                "",
                "Keep this folder when you reset the server. To move a license to another server,",
                "run \"license deactivate\" on this one first. Deleting a plugin's folder here makes",
                "the plugin forget its license on this server, and its activation stays taken until",
                "you free it in Polar's customer portal.",
                "");
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
