// Stand-in for the agent app's backend: the server's in-memory state (seed tables, balances,
// ledger, remittances, gallery records, telecom lines), loaded from stubs/server/seed.txt.
package serafa.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class State {

    /** One signed movement of an agent's balance in one currency, with its statement entry (§3.26). */
    static final class Ledger {
        String agent, curid, time;
        BigDecimal delta;
        Map<String, String> entry;
    }

    /** One gallery record (getdatagallary / page/print). */
    static final class Rec {
        int id;
        String agent, section, title, curid, created, trnum = "", direction = "";
        BigDecimal amount;
        Map<String, String> cols = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
    }

    final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    final List<Ledger> ledger = new ArrayList<>();
    final List<Map<String, String>> transfers = new ArrayList<>();
    final List<Rec> records = new ArrayList<>();
    final Map<String, Map<String, String>> lines = new HashMap<>();
    final Map<String, List<Map<String, String>>> lineOffers = new HashMap<>();
    final Map<String, Map<String, String>> resets = new HashMap<>();
    final List<String> devices = new ArrayList<>();
    int seq = 1;

    static Path findSeed() {
        String prop = System.getProperty("serafa.seed");
        if (prop != null) return Paths.get(prop);
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path p = dir.resolve("stubs/server/seed.txt");
            if (Files.exists(p)) return p;
            dir = dir.getParent();
        }
        throw new IllegalStateException("stubs/server/seed.txt not found");
    }

    static State load(Path seed) throws IOException {
        State s = new State();
        List<Map<String, String>> rows = null;
        String[] header = null;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                rows = new ArrayList<>();
                s.tables.put(line.substring(1, line.indexOf(']')), rows);
                header = null;
            } else if (header == null) {
                header = line.split("\t");
            } else {
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++)
                    row.put(header[i], i < cells.length ? cells[i].replace("\\n", "\n") : "");
                rows.add(row);
            }
        }
        for (Map<String, String> a : s.t("agents")) a.put("token", "");
        return s;
    }

    List<Map<String, String>> t(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    Map<String, String> find(String table, String col, String value) {
        for (Map<String, String> r : t(table)) if (r.get(col).equals(value)) return r;
        return null;
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String fmt(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    String currName(String curid) {
        return find("currencies", "id", curid).get("curr_name");
    }

    BigDecimal opening(String agent, String curid) {
        for (Map<String, String> b : t("balances"))
            if (b.get("agent_id").equals(agent) && b.get("curid").equals(curid)) return new BigDecimal(b.get("amount"));
        return BigDecimal.ZERO;
    }

    BigDecimal balance(String agent, String curid) {
        BigDecimal b = opening(agent, curid);
        for (Ledger l : ledger) if (l.agent.equals(agent) && l.curid.equals(curid)) b = b.add(l.delta);
        return b;
    }

    /** Display text of a balance, as the screens show it (resultDesc of getbalancebycurid, "balance" after operations). */
    String balanceText(String agent, String curid) {
        return "رصيدك: " + fmt(balance(agent, curid)) + " " + currName(curid);
    }

    void post(String agent, String curid, BigDecimal delta, Map<String, String> entry) {
        Ledger l = new Ledger();
        l.agent = agent;
        l.curid = curid;
        l.time = now();
        l.delta = delta;
        l.entry = entry;
        ledger.add(l);
    }

    Rec record(String agent, String section, String title, BigDecimal amount, String curid) {
        Rec r = new Rec();
        r.id = seq++;
        r.agent = agent;
        r.section = section;
        r.title = title;
        r.amount = amount;
        r.curid = curid;
        r.created = now();
        records.add(r);
        return r;
    }

    /** Per-number operator state, made on first use. */
    Map<String, String> line(String mobile) {
        return lines.computeIfAbsent(mobile, m -> {
            int h = Math.abs(m.hashCode());
            Map<String, String> l = new HashMap<>();
            l.put("balance", fmt(new BigDecimal(100 + h % 900)));
            l.put("due", fmt(new BigDecimal(1000 + h % 9000)));
            l.put("typepaid", m.endsWith("0") ? "2" : "1");
            l.put("solfa", m.endsWith("5") ? "2" : "1");
            lineOffers.put(m, new ArrayList<>());
            return l;
        });
    }
}
