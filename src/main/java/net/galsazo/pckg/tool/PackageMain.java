/*
 * Command-line entry point. main takes an optional leading action word, parses the rest with
 * setupProperties and handles the version, part-listing and help options. It then picks one of
 * three tool subclasses by the export, import or delete option, copies the parsed options into its
 * private fields and calls run. run wires the subclass's supplier and consumer factories into a
 * Transformations pipeline, stores the options in the processing context's map and calls execute.
 * Public static hooks replace output, HTTP client setup, context creation, exit and error
 * reporting when set, with null meaning the default. createPfxClient and
 * createPlatformManagerClient build clients from the same option map.
 */
package net.galsazo.pckg.tool;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.processing.ConsumerFactory;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingContextImpl;
import net.galsazo.pckg.processing.SupplierFactory;
import net.galsazo.pckg.processing.filter.ComposedFilterParser;
import net.galsazo.pckg.processing.filter.ItemFilter;
import net.galsazo.pckg.transform.Transformations;
import net.galsazo.pckg.transform.descriptor.TypeDescriptors;

import okhttp3.OkHttpClient;

public abstract class PackageMain {

  /**
   * These options may repeat, so their values accumulate in lists instead of overwriting.
   * setupProperties pre-creates an empty list for each one, so main can read them without null
   * checks.
   */
  private final static List<String> MULTI_PROPERTIES = Arrays.asList("include", "exclude");
  /**
   * Passed to the progress listener, which prints it at the start of the final status line.
   */
  private final String processingName;

  public PackageMain(String processingName) {
    this.processingName = processingName;
  }

  /**
   * Lists from the repeatable include/exclude options, handed to Transformations.onlyParts and
   * excludeParts in run.
   */
  private List<String> includes;
  private List<String> excludes;
  /**
   * run copies these raw option strings into the processing map unchanged. Each is null when the
   * option was absent and an empty string for a bare flag such as -withData.
   */
  private String includeData = null;
  private String intactLabels = null;
  private String keepUserGroups = null;
  private String keepDataEntitlements = null;
  private String syntaxCheck = null; 
  private boolean silent = false;
  private boolean experimental = false;

  /**
   * Parsed from the -filter option by ComposedFilterParser in main.
   */
  private ItemFilter filter = null;

  /**
   * For this and the next three Booleans, main replaces the false default with null when the
   * option is absent. run only puts non-null values into the processing map, so an absent option
   * leaves no entry at all.
   */
  private Boolean shallow = false;

  private Boolean noUpdate = false;

  private Boolean useFormulaNatureDirectoryStructure = false;

  private Boolean continueOnValidationError = false;

  // Parses "-key value", "-key=value" and "--key" forms; keys starting with "D" also become system properties
  public static void setupProperties(Map<String, String> props, Map<String, List<String>> listProps, List<String> args) {
    MULTI_PROPERTIES.forEach(m -> listProps.computeIfAbsent(m, name -> new ArrayList<>()));
    String key = null;
    for(String s : args) {
      String value;
      if(s.startsWith("-")) {
        // Two dashes are stripped only when the token is longer than two characters, so "--" alone
        // yields the key "-".
        int fromIndex = s.length() > 2 && s.charAt(1) == '-' ? 2 : 1;
        int index;
        // Only the first "=" splits the token, so -filter=.draft==true gives key filter and value
        // .draft==true.
        if((index = s.indexOf('=', fromIndex)) > 0) {
          key = s.substring(fromIndex, index);
          value = s.substring(index + 1);
        } else {
          key = s.substring(fromIndex);
          // A bare flag stores an empty string, and main tests flags such as version and listParts
          // with "".equals. A following value token therefore replaces it, and the flag then no
          // longer counts as set.
          value="";
        }
      } else
        value = s;
      if(key != null) {
        if(MULTI_PROPERTIES.contains(key)) {
          // Blank values are skipped, so the empty value from the option token itself never
          // becomes a list entry.
          if(!value.trim().isEmpty())
            listProps.get(key).add(value);
        } else
          props.put(key, value);
        // This also runs for each later value token of the same key, so the system property ends
        // up holding the last value given.
        if(key.startsWith("D"))
          System.setProperty(key.substring(1), value);
      }
    }
  }

  /**
   * Returns the value, or throws IllegalArgumentException naming the option when it is absent or
   * empty; main catches that and exits with status 1.
   */
  static String validateStringOption(Map<String, String> props, String option) {
    String val = props.get(option);
    if(val == null || val.isEmpty())
      throw new IllegalArgumentException("Missing option: -" + option);
    return val;
  }

  /**
   * Prompts on the console when the option is required but absent, or when it was given with no
   * value. Otherwise it returns the value as is, which may be null for an optional option.
   */
  private static String passwordOption(Map<String, String> props, String option, String prompt, boolean require) {
    String val = props.get(option);
    if((require && val == null) || "".equals(val)) {
      val = new String(System.console().readPassword("%s :", prompt));
    }
    return val;
  }

  /**
   * createPfxClient applies this to the OkHttp builder; null means identity, i.e. no change.
   */
  public static Function<OkHttpClient.Builder, OkHttpClient.Builder> HTTP_CLIENT_CUSTOMIZER = null;

  /**
   * url, partition and user are mandatory, and the password is prompted for if missing or empty.
   * Gzip is accepted unless acceptGzipEncoding is exactly "false", while overrideFiles and
   * basicAuth need exactly "true". The numeric options fall back to -1 when absent; a non-numeric
   * value makes Integer.parseInt throw NumberFormatException, which main reports before exiting
   * with status 1. The proxy password is prompted for only when -proxy-password is given without a
   * value.
   */
  static PfxClient createPfxClient(Map<String, String> props) {
    return new PfxClient.Builder(validateStringOption(props, "url"), validateStringOption(props, "partition"))
        .credentials(
          validateStringOption(props, "user"),
          passwordOption(props, "password", "Password", true)
        )
        .twoFactorVerificationCode(props.get("twoFactorVerificationCode"))
        .twoFactorSecretToken(props.get("twoFactorSecretToken"))
        .acceptGzipEncoding(!Boolean.FALSE.toString().equals(props.get("acceptGzipEncoding")))
        .objectMapper(new ProcessingContextImpl().objectMapper())
        .debug(props.get("httpDebug"))
        .insecure(props.get("insecure"))
        .withOverrideFiles(Boolean.TRUE.toString().equals(props.get("overrideFiles")))
        .recordTo(props.get("httpRecordTo"))
        .timeout(props.get("timeout"))
        .connectTimeout(props.get("connectTimeout"))
        .readTimeout(props.get("readTimeout"))
        .writeTimeout(props.get("writeTimeout"))
        .preemptiveAuthentication(props.get("preemptiveAuthentication"))
        .chunkSize(Integer.parseInt(Optional.ofNullable(props.get("fetchChunkSize")).orElse("-1")))
        .maxRetry(Integer.parseInt(Optional.ofNullable(props.get("maxRetry")).orElse("-1")))
        .retryInterval(Integer.parseInt(Optional.ofNullable(props.get("retryInterval")).orElse("-1")))
        .customize(Optional.ofNullable(HTTP_CLIENT_CUSTOMIZER).orElse(Function.identity()))
        .proxy(props.get("proxy"))
        .proxyCredentials(
          props.get("proxy-user"),
          passwordOption(props, "proxy-password", "Proxy Password", false)
        )
        .withBasicAuthOnly(Boolean.TRUE.toString().equals(props.get("basicAuth")))
        .withPlatformToken(props.get("platformToken")).build();
  }

  /**
   * Returns null when no platformToken option is present, so callers must handle a missing client.
   * Otherwise partition and url are validated as in createPfxClient. This builder takes partition
   * before url, the reverse order of PfxClient.Builder.
   */
  protected static PlatformManagerClient createPlatformManagerClient(Map<String, String> props) {
    if (props.get("platformToken") == null) {
      OUT.println("The platformToken is not present. Creation of the PlatformManagerClient skipped.");
      return null; 
    }

    return new PlatformManagerClient.Builder(
          validateStringOption(props, "partition"),
          validateStringOption(props, "url"),
          props.get("platformToken")
        )
        .setPlatformBaseUrl(props.get("platformBaseUrl"))
        .timeout(props.get("timeout"))
        .connectTimeout(props.get("connectTimeout"))
        .readTimeout(props.get("readTimeout"))
        .writeTimeout(props.get("writeTimeout"))
        .recordTo(props.get("httpRecordTo"))
        .withOverrideFiles(Boolean.TRUE.toString().equals(props.get("overrideFiles")))
        .build();
  }



  /**
   * Help, version and part listings are all printed to this stream, so replacing it redirects
   * them.
   */
  public static PrintStream OUT = System.out;

  /**
   * Prints usage and then calls exit with the given status. If EXIT_HANDLER does not end the
   * process, control returns to the caller.
   */
  private static void help(int statusCode) {
    OUT.println(Version.getDescription());
    OUT.println();
    OUT.println("Usage:");
    OUT.println(" pfxpackage -help");
    OUT.println(" pfxpackage -export -url http://localhost -user user -password password -partition partition -to <directory>");
    OUT.println(" pfxpackage -export -url=http://localhost -user=user -password=password -partition=partition -to=<filename.zip>");
    OUT.println(" pfxpackage -import -url http://localhost -user user -password password -partition partition -from <directory>");
    OUT.println(" pfxpackage -import -url=http://localhost -user=user -password=password -partition=partition -from=<filename.zip>");
    OUT.println(" pfxpackage -delete -url=http://a -user=a -password=a -partition=a -y -from=<filename.zip> -y");
    OUT.println(" pfxpackage -delete -url=http://a -user=a -password=a -partition=a -y -type=<type> [<-uniqueName=tst>]");
    OUT.println("Object type selection:");
    OUT.println(" -include PricingParameter CalculationLogic WorkflowFormula");
    OUT.println(" -exclude ProductAttribute ProductExtension");
    OUT.println(" -include CalculatedFieldSet -include CalculationFlow");
    OUT.println(" -include RebateType RebateTypeAttribute");
    OUT.println(" -include ContractTermType ContractTermTypeAttribute");
    OUT.println(" -include RebateRecordAttribute");
    OUT.println(" -exclude CustomerAttribute CustomerExtension");
    OUT.println(" -include Dashboard");
    OUT.println(" -exclude DataSource DataMart DataLoad");
    OUT.println(" -include Group BusinessRole User");
    OUT.println(" -include Security (alias for all 3 types above)");
    OUT.println(" -include Preference (global preferences)");
    OUT.println(" -include SavedChart");
    OUT.println(" -include DataChangeRequestType");
    OUT.println(" -include SimulationPA");
    OUT.println(" -include EventOrchestration");
    OUT.println(" -include EventOrchestrationScheduler");
    OUT.println(" -include PriceOptimizerModel ModelType");
    OUT.println(" -listParts (shows what can be included or excluded)");
    OUT.println(" -describeParts (more verbose than -listParts, includes business keys)");
    OUT.println(" -type (used only in delete operation, use a value from -listParts)");
    OUT.println("Data filtering:");
    OUT.println(" -withData (then also include pricing parameter's data and users)");
    OUT.println(" -intactLabels (do not update element labels in calculation logic during import)");
    OUT.println(" -keepUserGroups (do not update user group security fields during import)");
    OUT.println(" -keepDataEntitlements (do not update data entitlements during import)");
    OUT.println(" -includeDotFiles (then files starting with '.' are not ignored during import)");
    OUT.println(" -filter .status==\"ACTIVE\"");
    OUT.println(" -filter .formulaNature!=\"library\"");
    OUT.println(" -filter .draft==true");
    OUT.println(" -filter (.uniqueName~=\"(?i).*test.*\")and(.status!=\"INACTIVE\")");
    OUT.println("Connection options:");
    OUT.println(" -insecure");
    OUT.println(" -connectTimeout 10 (in seconds, 30 by default)");
    OUT.println(" -readTimeout 10 (in seconds, 30 by default)");
    OUT.println(" -writeTimeout 10 (in seconds, 30 by default)");
    OUT.println(" -timeout 10 (read, write and connect)");
    OUT.println("Proxy options:");
    OUT.println(" -proxy http://proxy-host:8080");
    OUT.println(" -proxy-user user");
    OUT.println(" -proxy-password password");
    OUT.println(" see also http://docs.oracle.com/javase/7/docs/api/java/net/doc-files/net-properties.html");
    OUT.println(" -Djava.net.useSystemProxies=true");
    OUT.println("Authentication options:");
    OUT.println(" -twoFactorVerificationCode 123456");
    OUT.println(" -twoFactorSecretToken SECRETTOKENPLACEHOLDER");
    OUT.println(" -preemptiveAuthentication (false by default)");
    OUT.println("Other options:");
    OUT.println(" -acceptGzipEncoding=true -acceptGzipEncoding=false");
    OUT.println(" -syntaxCheck (run syntax check on server during calculation logic import)");
    OUT.println(" -httpDebug -httpDebug=NONE -httpDebug=BASIC -httpDebug=HEADERS -httpDebug=BODY");
    OUT.println(" -httpRecordTo=filename.zip -httpRecordTo=directory");
    OUT.println(" -additive (allows to modify an existing package when running export)");
    OUT.println(" -overwrite (deletes existing '-to' file before running export)");
    OUT.println(" -silent");
    OUT.println(" -y (requiredfor delete operation)");
    OUT.println(" -version (to print out current version)");
    OUT.println(" -useFormulaNatureDirectoryStructure (put CalculationLogic, WorkflowFormula to formulaNature sub-folders when fetching)");
    OUT.println("Platform options:");
    OUT.println(" -platformToken Token of the user to connect to the platform");
    OUT.println(" -platformBaseUrl (optional) Base url of the platform");
    exit(statusCode);
  }

  private static void dumpVersion() {
    OUT.println(Version.getDescription());
  }

  private static void dumpParts() {
    Transformations.listParts().forEach(x -> OUT.println(x));
  }

  /**
   * Prints the type descriptor of each listed part, giving more detail than dumpParts.
   */
  private static void describeParts() {
    Transformations.listParts().forEach(x -> TypeDescriptors.get(x).printTo(OUT));
  }

  /**
   * Each concrete tool implements these. run calls both before anything else, so an exception here
   * aborts before any transformation starts.
   */
  protected abstract SupplierFactory getSupplierProvider() throws Exception;
  protected abstract ConsumerFactory getConsumerProvider() throws Exception;

  /**
   * When set, this supplies the processing context used by run; otherwise run creates a new
   * ProcessingContextImpl.
   */
  public static Supplier<ProcessingContext> SUPPLIER_PROCESSING_CONTEXT = null;

  /**
   * The context is attached and its map filled before execute calls transform. Note the map keys:
   * -noUpdate is stored as doNotUpdate and -withData as includeData.
   */
  protected void run() throws Exception {
    Transformations t = new Transformations(
        getSupplierProvider(),
        getConsumerProvider()
    );
    t.onlyParts(includes);
    t.excludeParts(excludes);
    t.includeExperimental(experimental);
    ProcessingContext ctx = Optional.ofNullable(SUPPLIER_PROCESSING_CONTEXT).map(Supplier::get).orElse(new ProcessingContextImpl());
    t.with(ctx);
    t.withFilter(filter);
    ctx.processingMap().put("includeData" ,includeData);
    ctx.processingMap().put("intactLabels" ,intactLabels);
    ctx.processingMap().put("keepUserGroups" ,keepUserGroups);
    ctx.processingMap().put("keepDataEntitlements" ,keepDataEntitlements);
    ctx.processingMap().put("syntaxCheck" ,syntaxCheck);
    if(shallow != null) {
      ctx.processingMap().put("shallow" ,shallow);
    }
    if(noUpdate != null) {
      ctx.processingMap().put("doNotUpdate" ,noUpdate);
    }
    if(useFormulaNatureDirectoryStructure != null) {
      ctx.processingMap().put("useFormulaNatureDirectoryStructure" ,useFormulaNatureDirectoryStructure);
    }

    // The console progress listener is registered only when -silent is absent or set to "false".
    if(!silent)
      ctx.addListener(new ToolProcessingListener(processingName));
    if (continueOnValidationError != null) {
      ctx.processingMap().put("continueOnValidationError" ,continueOnValidationError);
    }
    execute(t);
  }

  /**
   * Package-private step that runs the pipeline. It is kept apart from run so it can be
   * overridden.
   */
  void execute(Transformations t) throws Exception {
    t.transform();
  }

  /**
   * Receives the exit status; null means System.exit.
   */
  public static Consumer<Integer> EXIT_HANDLER = null;

  private static void exit(int code) {
    Optional.ofNullable(EXIT_HANDLER).orElse(System::exit).accept(code);
  }

  /**
   * Receives any exception thrown in main; null means printing the stack trace to OUT. Either way,
   * main then calls exit(1).
   */
  public static Consumer<Exception> EXCEPTION_HANDLER = null;

  public static void main(String[] args) {
    try {
      Map<String, String> props = new HashMap<>();
      Map<String, List<String>> listProps = new HashMap<>();
      // A null args array becomes an empty list.
      LinkedList<String> arguments = Optional.ofNullable(args).map(arg -> new LinkedList<>(Arrays.asList(args))).orElse(new LinkedList<>());
      // Only a first argument without a leading "-" counts as the action word. For "export -url x"
      // the action is export; "-export -url x" leaves it null, and the export key in props selects
      // the tool instead.
      String action = arguments.isEmpty() || arguments.getFirst().startsWith("-") ? null : arguments.removeFirst();
      setupProperties(props, listProps, arguments);
      PackageMain tool = null;
      boolean toolRequired = true;

      // The three informational options can be combined, and each one clears toolRequired. With no
      // tool chosen they lead to exit(0) instead of help. They count only as bare flags with an
      // empty value.
      if("version".equals(action) || "".equals(props.get("version"))) {
        dumpVersion();
        toolRequired = false;
      }

      if("listParts".equals(action) || "".equals(props.get("listParts"))) {
        dumpParts();
        toolRequired = false;
      }

      if("describeParts".equals(action) || "".equals(props.get("describeParts"))) {
        describeParts();
        toolRequired = false;
      }

      // Matched by key presence, so any value counts. It prints usage with status 0 and skips tool
      // selection.
      if("help".equals(action) || props.containsKey("help")) {
        help(0);
        return;
      }

      // Only one tool runs. When several actions are given, export wins over import and import
      // over delete.
      if("export".equals(action) || props.containsKey("export"))
        tool = new PackageExport(props);
      else if("import".equals(action) || props.containsKey("import"))
        tool = new PackageImport(props);
      else if("delete".equals(action) || props.containsKey("delete"))
        tool = new PackageDelete(props);

      if(tool != null) {
        // main can assign the subclass's private fields through a PackageMain reference because it
        // is declared inside PackageMain.
        tool.includes = listProps.get("include");
        tool.excludes = listProps.get("exclude");
        tool.includeData = props.get("withData");
        tool.intactLabels = props.get("intactLabels");
        tool.keepUserGroups = props.get("keepUserGroups");
        tool.keepDataEntitlements = props.get("keepDataEntitlements");
        tool.syntaxCheck = props.get("syntaxCheck");
        // Any value other than "false" (case-insensitive) means true, so a bare -silent gives true
        // and -silent=FALSE gives false. experimental and silent default to false when absent; the
        // next four default to null.
        tool.experimental = Optional.ofNullable(props.get("experimental")).map(x -> ! Boolean.FALSE.toString().equalsIgnoreCase(x)).orElse(false);
        tool.filter = ComposedFilterParser.fromString(props.get("filter"));
        tool.silent = Optional.ofNullable(props.get("silent")).map(x -> ! Boolean.FALSE.toString().equalsIgnoreCase(x)).orElse(false);
        tool.shallow = Optional.ofNullable(props.get("shallow")).map(x -> ! Boolean.FALSE.toString().equalsIgnoreCase(x)).orElse(null);
        tool.noUpdate = Optional.ofNullable(props.get("noUpdate")).map(x -> ! Boolean.FALSE.toString().equalsIgnoreCase(x)).orElse(null);
        tool.useFormulaNatureDirectoryStructure = Optional.ofNullable(props.get("useFormulaNatureDirectoryStructure")).map(x -> ! Boolean.FALSE.toString().equalsIgnoreCase(x)).orElse(null);
        tool.continueOnValidationError = Optional.ofNullable(props.get("continueOnValidationError")).map(x -> ! Boolean.FALSE.toString().equalsIgnoreCase(x)).orElse(null);

        tool.run();
      } else if(toolRequired) {
        // Reached when neither a tool nor an informational option was given: usage is printed with
        // status 2.
        help(2);
      } else {
        exit(0);
      }
    } catch (Exception e) {
      // Every exception from parsing, client creation or the transformation ends up here.
      Optional.ofNullable(EXCEPTION_HANDLER).orElse(e1 -> e1.printStackTrace(OUT)).accept(e);
      exit(1);
    }
  }
}
