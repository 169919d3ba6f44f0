package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;

/**
 * Stand-in for the host platform: the runner that plays the host. Given a JSON data file it seeds
 * the store, then runs one of:
 * <pre>
 *   op      &lt;entity&gt; &lt;operation&gt; &lt;ids&gt; [option=value ...]
 *   push    &lt;source entity&gt; &lt;target entity&gt; &lt;ids&gt; [option=value ...]
 *   upgrade &lt;plug-in class&gt; &lt;sql file&gt;
 *   import  &lt;entity&gt; &lt;rows json file&gt;
 * </pre>
 * and prints the result, the messages sent, the payloads sent outside, the other applications'
 * services called and the stored bills that changed.
 */
public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: <data.json> op|push|upgrade|import ...");
            System.exit(2);
        }
        Store.seed(JSON.parseObject(read(args[0])));
        Map<String, String> before = Store.snapshot();
        String kind = args[1];
        switch (kind) {
            case "op":
                System.out.println("result: " + Host.executeOperate(args[3], args[2], ids(args[4]), options(args, 5)));
                break;
            case "push":
                Host.PushResult pushed = Host.push(args[2], args[3], ids(args[4]), options(args, 5));
                System.out.println("targets: " + pushed.targets.size());
                pushed.reasons.forEach(r -> System.out.println("left out: " + r));
                break;
            case "upgrade":
                System.out.println("result: " + Upgrades.run(args[2], read(args[3])));
                break;
            case "import":
                System.out.println("result: " + Imports.run(args[2], read(args[3])));
                break;
            default:
                System.out.println("unknown kind " + kind);
                System.exit(2);
        }
        Store.messages().forEach(m -> System.out.println("message: " + JSON.toJSONString(m)));
        Store.payloads().forEach(p -> System.out.println("payload: " + p));
        Store.calls().forEach(c -> System.out.println("service: " + c[0]));
        Map<String, String> after = Store.snapshot();
        for (String key : Store.changedKeys(before, after)) {
            System.out.println("changed " + key + ": " + (after.containsKey(key) ? after.get(key) : "deleted"));
        }
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private static Object[] ids(String list) {
        return Arrays.stream(list.split(",")).map(Long::valueOf).toArray();
    }

    private static OperateOption options(String[] args, int from) {
        OperateOption option = OperateOption.create();
        for (int i = from; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return option;
    }
}
