package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.McpServer
import com.seldador.core.model.Severity

/**
 * The desktop-only AI group.
 *
 * Every rule here is about something running on, or attached to, the desktop: a model server
 * listening on the network, an MCP tool that starts through a shell, an API key written into
 * a config file in plaintext.
 *
 * Every one of them is NotApplicable rather than Pass when the snapshot did not carry the
 * facts: silence about the machine must not read as a clean bill of health about the machine.
 */
object AiSecurityRules {

    // --- Taxonomy ------------------------------------------------------------------
    //
    // Tool names are matched lower-cased, against a token that appears anywhere in the name,
    // so a tool is still recognised when its name carries a prefix or suffix.

    /** Local AI model servers, which have no authentication of their own. */
    private val MODEL_SERVERS = setOf(
        "ollama", "ollama app", "lm studio", "lmstudio", "llama-server", "llamacpp",
        "koboldcpp", "text-generation-webui", "vllm", "localai", "jan", "gpt4all",
        "open-webui", "comfyui",
    )

    /** General-purpose execution: command shells. */
    private val GENERAL_PURPOSE = setOf(
        "cmd", "cmd.exe", "powershell", "powershell.exe", "pwsh", "pwsh.exe",
        "bash", "sh", "zsh", "wsl", "wsl.exe",
    )

    // --------------------------------------------------------------------------------

    /**
     * DSK-AI-001. A local model server answering from the whole network.
     *
     * Local model servers have no authentication because they are meant to be reachable only
     * from the machine they run on. Bound to every interface, anyone on the network can send
     * them requests.
     *
     * HIGH because the fix is one setting (bind to 127.0.0.1) and it affects every model you
     * run.
     */
    val ExposedModelServer = object : BaseRule(
        id = "DSK-AI-001",
        category = Category.NETWORK,
        description = "No local AI model server is exposed to the network",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A missing listening-port list is NotApplicable, not Pass: an empty list means nothing is
        // listening, while a null one means the ports were never read.
        override fun check(s: DeviceSnapshot): RuleOutcome =
            facts(s) { d ->
                val ports = d.listeningPorts ?: return@facts RuleOutcome.NotApplicable

                // Entries count only when bound to every interface and the owning process is
                // known; a port with no process name cannot be tied to a model server, so it is
                // left out rather than guessed at.
                val exposed = ports.filter { port ->
                    if (!port.isPubliclyBound) return@filter false
                    val name = port.process?.lowercase() ?: return@filter false
                    // The contains test already covers startsWith, so any token appearing anywhere
                    // in the lower-cased name matches. Short tokens such as "jan" therefore match
                    // inside longer process names too.
                    MODEL_SERVERS.any { name.startsWith(it) || name.contains(it) }
                }.distinctBy { it.port }

                if (exposed.isEmpty()) return@facts RuleOutcome.Pass

                // One finding per exposed port, unlike the MCP rules below, which fold everything
                // into a single inventory finding. The distinctBy above keeps the first entry for
                // a port reported more than once, so a port never yields two findings.
                RuleOutcome.Fail(
                    exposed.map { port ->
                        val process = port.process ?: "An AI model server"
                        Finding(
                            ruleId = id,
                            category = category,
                            severity = Severity.HIGH,
                            title = "\"$process\" is answering from the whole network",
                            detail =
                                "It is listening on port ${port.port} on every network interface, " +
                                "not just this computer. Local AI servers have no password because " +
                                "they are designed to be reachable only from the machine they run " +
                                "on. On a shared network anyone can send it requests, use your " +
                                "hardware, and read whatever the models are handling.",
                            remediation =
                                "Bind it to 127.0.0.1 instead of 0.0.0.0. For Ollama that means " +
                                    "leaving OLLAMA_HOST unset, or setting it to 127.0.0.1; other " +
                                    "servers have a --host or listen setting.",
                            subjectId = port.port.toString(),
                            evidence = mapOf(
                                "port" to port.port.toString(),
                                "process" to (port.process ?: ""),
                            ),
                        )
                    },
                )
            }
    }

    /**
     * DSK-AI-002. An MCP server wired to a general-purpose shell.
     *
     * LOW, and worded as a statement of fact: a shell set up deliberately is the user's
     * choice. The job is to make it visible, since the configuration file lives outside the
     * startup locations the other rules check.
     */
    val ModelHasShellAccess = object : BaseRule(
        id = "DSK-AI-002",
        category = Category.APP_HYGIENE,
        description = "You know which tools an AI assistant can run here",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome =
            facts(s) { d ->
                val servers = d.ai?.mcpServers ?: return@facts RuleOutcome.NotApplicable

                // The launcher is lower-cased and cut to its last path segment under either
                // separator, so "C:\Windows\System32\cmd.exe" becomes "cmd.exe" and "/bin/bash"
                // becomes "bash". A server with no launcher is never counted.
                val shells = servers.filter { server ->
                    val launcher = server.launcher?.lowercase()
                        ?.substringAfterLast('\\')
                        ?.substringAfterLast('/') ?: return@filter false
                    // This is an exact match on the leaf name, unlike the substring match on tool
                    // names, so a launcher that merely contains "sh" is not treated as a shell.
                    launcher in GENERAL_PURPOSE
                }

                if (shells.isEmpty()) return@facts RuleOutcome.Pass

                // One finding, not one per tool: this is an inventory, and it is the whole
                // list that matters, not each entry in isolation.
                RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = when (shells.size) {
                            // The tool name is shown as configured; only the comparison above is
                            // lower-cased.
                            1 -> "An AI assistant can run commands here through \"${shells.first().name}\""

                            else -> "${shells.size} AI assistant tools can run commands here"
                        },
                        detail =
                            "These are configured to start through a command shell, which means " +
                                "the assistant can run anything you can: " +
                                shells.joinToString(", ") { it.name } + ". " +
                                "That is normal if you set them up deliberately. It is worth " +
                                "knowing because the file granting it runs programs without " +
                                "appearing in any of the startup locations this app checks — " +
                                "nothing else on your computer is looking at it.",
                        remediation =
                            "No action needed if you recognise them. If you do not, the " +
                                "configuration file is listed below and entries can be removed " +
                                "from it.",
                        subjectId = "mcp-shell",
                        evidence = mapOf(
                            "tools" to shells.joinToString("; ") { it.name },
                            "configuredIn" to shells.map { it.configFile }.distinct().joinToString("; "),
                        ),
                    ),
                )
            }
    }

    /**
     * DSK-AI-003. API keys sitting in plaintext in AI tool configuration.
     *
     * Any program running as this user can read such a file.
     *
     * MEDIUM: these keys are usually billable and often carry no expiry.
     */
    val CredentialsInAiConfig = object : BaseRule(
        id = "DSK-AI-003",
        category = Category.DATA_EXPOSURE,
        description = "No API keys are sitting in plain text in AI settings",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null list means the config files were not scanned (NotApplicable); an empty list means
        // they were scanned and held nothing (Pass).
        override fun check(s: DeviceSnapshot): RuleOutcome =
            facts(s) { d ->
                val configs = d.ai?.configsWithCredentials
                    ?: return@facts RuleOutcome.NotApplicable

                if (configs.isEmpty()) return@facts RuleOutcome.Pass

                // One finding per file, each carrying its own match count, so the user can act on
                // each file separately.
                RuleOutcome.Fail(
                    configs.map { cfg ->
                        Finding(
                            ruleId = id,
                            category = category,
                            severity = Severity.MEDIUM,
                            title = "An API key is stored in plain text in an AI settings file",
                            detail =
                                "${cfg.path} contains ${cfg.matches} value(s) shaped like an API " +
                                    "key. Any program running as you can read that file. These keys " +
                                    "are usually billable and often have no expiry.",
                            remediation =
                                "Move them into environment variables or a credential store, and " +
                                    "rotate any key that has been sitting in a file — assume it is " +
                                    "already copied.",
                            subjectId = cfg.path,
                            evidence = mapOf(
                                "file" to cfg.path,
                                "matches" to cfg.matches.toString(),
                            ),
                        )
                    },
                )
            }
    }

    /**
     * DSK-AI-004. Windows Recall is on and keeping a history of the screen.
     *
     * Recall captures the screen, extracts the text from it, and stores it in a database on
     * this computer: a record of whatever appeared on screen, readable by whatever is running
     * as you.
     *
     * This is not a judgement; it is listed so the user knows the record is there.
     */
    val RecallStoringSnapshots = object : BaseRule(
        id = "DSK-AI-004",
        category = Category.DATA_EXPOSURE,
        description = "Windows is not keeping a visual record of your screen",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome =
            facts(s) { d ->
                val ai = d.ai ?: return@facts RuleOutcome.NotApplicable
                // Both a missing ai block and an unknown store state give NotApplicable; only a
                // definite true or false for the store decides the outcome.
                val present = ai.recallStorePresent ?: return@facts RuleOutcome.NotApplicable

                // The absent store is the good state and it is reported as such: this is a
                // Pass, not simply nothing said about it.
                if (!present || ai.recallDisabled == true) return@facts RuleOutcome.Pass

                // The artifact count is optional. When it is null, the summary drops the count
                // clause and the evidence omits the "artifacts" key, rather than showing zero.
                val count = ai.recallArtifactCount
                RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "Windows is keeping a searchable record of your screen",
                        detail =
                            "Recall periodically captures what is on screen and extracts the " +
                                "text from it into a database on this computer" +
                                (if (count != null) ", currently holding about $count files" else "") +
                                ". It never leaves the machine — but anything that can read your " +
                                "files can read a history of everything you have looked at, " +
                                "including the moments your password manager or bank was open.",
                        remediation =
                            "If you do not use it: Settings > Privacy & security > Recall & " +
                                "snapshots, turn off saving snapshots and delete the ones already " +
                                "stored.",
                        evidence = buildMap {
                            put("store", "present")
                            if (count != null) put("artifacts", count.toString())
                        },
                    ),
                )
            }
    }

    /** Launchers that fetch a package from a public registry and run it as you. */
    private val PACKAGE_RUNNERS = setOf(
        "npx", "npx.cmd", "npx.exe",
        "uvx", "uvx.exe",
        "bunx", "bunx.exe",
        "pipx", "pipx.exe",
    )

    /**
     * Name markers for tools that bring in outside content, through which hidden instructions
     * can arrive.
     */
    private val CONTENT_INTAKE = setOf(
        "fetch", "http", "web", "browser", "puppeteer", "playwright", "crawl", "scrape",
        "search", "brave",
        "gmail", "mail", "email", "slack", "discord",
        "rss", "url", "news", "reddit",
        "notion", "confluence",
    )

    /** Name markers for tools that act on this machine with the user's access. */
    private val ACTION_CAPABLE = setOf(
        "filesystem", "file",
        "shell", "exec", "command", "terminal", "desktop-commander",
        "git", "docker", "ssh", "database", "sqlite", "postgres", "mysql", "kubernetes",
    )

    /**
     * DSK-AI-005. A configured MCP tool starts by downloading and running code.
     *
     * A package runner fetches whatever is published under that name at that moment and runs
     * it with the user's access, so the code can change between runs. Nothing appears in any
     * startup location.
     */
    val ModelToolFetchesCodeToRun = object : BaseRule(
        id = "DSK-AI-005",
        category = Category.APP_HYGIENE,
        description = "You know which AI tools download and run code from the internet",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome =
            facts(s) { d ->
                val servers = d.ai?.mcpServers ?: return@facts RuleOutcome.NotApplicable

                // The leaf extraction is the same as in ModelHasShellAccess. PACKAGE_RUNNERS and
                // GENERAL_PURPOSE share no entries, so one launcher is reported by at most one of
                // the two rules.
                val fetched = servers.filter { server ->
                    val launcher = server.launcher?.lowercase()
                        ?.substringAfterLast('\\')
                        ?.substringAfterLast('/')
                        ?: return@filter false
                    launcher in PACKAGE_RUNNERS
                }

                if (fetched.isEmpty()) return@facts RuleOutcome.Pass

                // The summary lists runner leaf names in their configured case (for example
                // "npx"), while the evidence keeps the full launcher strings, so the exact path
                // stays available.
                RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = when (fetched.size) {
                            // The title singles out the one tool when there is exactly one;
                            // otherwise it gives the count and the summary names them all.
                            1 -> "\"${fetched.first().name}\" starts an AI tool by downloading code from the internet"

                            else -> "${fetched.size} AI tools start by downloading code from the internet"
                        },
                        detail =
                            "These tools launch through a package runner (" +
                                fetched.mapNotNull { it.launcher }
                                    .map { it.substringAfterLast('\\').substringAfterLast('/') }
                                    .distinct().joinToString(", ") +
                                "), which fetches their code from a public registry and runs it as " +
                                "you — usually at the latest version, refreshed each time they " +
                                "start: " + fetched.joinToString(", ") { it.name } + ". " +
                                "That is convenient and common in developer setups. It is worth " +
                                "knowing because the code can change between runs without you " +
                                "doing anything, and a compromised or look-alike package would " +
                                "run with your full access. This is one of the main ways a " +
                                "malicious AI tool reaches a machine, and it appears in none of " +
                                "the startup locations this app otherwise checks.",
                        remediation =
                            "If you rely on these, pin each to a specific version, or install " +
                                "the tool once to a fixed local path and point the config at " +
                                "that instead of a runner. If you do not recognise one, its " +
                                "configuration file is listed below and the entry can be removed.",
                        subjectId = "mcp-remote-fetch",
                        evidence = mapOf(
                            "tools" to fetched.joinToString("; ") { it.name },
                            "runners" to fetched.mapNotNull { it.launcher }.distinct().joinToString("; "),
                            "configuredIn" to fetched.map { it.configFile }.distinct().joinToString("; "),
                        ),
                    ),
                )
            }
    }

    /**
     * DSK-AI-006. Tools reading outside content are configured alongside tools that can
     * modify the machine — the standing shape of a prompt-injection path.
     *
     * The reader is the intake an injected instruction arrives through; the action-capable
     * tool is what turns it into a change on this machine as the user. This says nothing
     * about whether the assistant can actually be steered, only that the shape an attack
     * needs is present.
     */
    val PromptInjectionReach = object : BaseRule(
        id = "DSK-AI-006",
        category = Category.APP_HYGIENE,
        description = "No AI assistant here can be steered by outside content into acting as you",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome =
            facts(s) { d ->
                val servers = d.ai?.mcpServers ?: return@facts RuleOutcome.NotApplicable

                // Both lists come from the same server list and can overlap. A single tool named
                // "web-shell" lands in intake through "web" and in action through "shell", so one
                // tool alone is enough to fail this rule.
                val intake = servers.filter { it.nameMatches(CONTENT_INTAKE) }
                // The action side also takes every server whose launcher is a shell, i.e. every
                // server ModelHasShellAccess would report, even when its name matches no action
                // marker.
                val action = servers.filter { it.nameMatches(ACTION_CAPABLE) || it.isShellLauncher() }

                // Either side alone is survivable. It is the pairing that the attack needs,
                // so it is the pairing that is named.
                if (intake.isEmpty() || action.isEmpty()) return@facts RuleOutcome.Pass

                // The evidence list "configuredIn" takes the config files of both sides together,
                // deduplicated, so a file holding both kinds of tool is listed once.
                RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "An AI assistant here can both read outside content and act on this computer",
                        detail =
                            "One tool pulls in content from outside sources (" +
                                intake.joinToString(", ") { it.name } + ") and another can act " +
                                "on this machine with your access (" +
                                action.joinToString(", ") { it.name } + "). On their own each " +
                                "is fine. Together they are the condition that makes prompt " +
                                "injection actionable: a web page, email or document the " +
                                "assistant reads can carry hidden instructions, and the " +
                                "assistant has a tool that can carry them out — write files, " +
                                "run commands — as you. This is common on developer machines " +
                                "and may be exactly what you set up. It is worth knowing " +
                                "because it is the specific combination an attacker aims for, " +
                                "and nothing else here points it out.",
                        remediation =
                            "If you do not need them together, keep the content-reading tools " +
                                "in a separate assistant profile from the ones that can act, or " +
                                "remove whichever you do not use. If you keep both, treat " +
                                "everything the assistant reads as untrusted input to the " +
                                "tools it can run.",
                        subjectId = "mcp-injection-reach",
                        evidence = mapOf(
                            "intake" to intake.joinToString("; ") { it.name },
                            "action" to action.joinToString("; ") { it.name },
                            "configuredIn" to (intake + action).map { it.configFile }.distinct().joinToString("; "),
                        ),
                    ),
                )
            }
    }

    // --------------------------------------------------------------------------------

    /** Rules in this pack. */
    val ALL: List<Rule> = listOf(
        ExposedModelServer,
        ModelHasShellAccess,
        CredentialsInAiConfig,
        RecallStoringSnapshots,
        ModelToolFetchesCodeToRun,
        PromptInjectionReach,
    )

    // --------------------------------------------------------------------------------

    /** Unwraps the desktop facts, or reports that the snapshot did not carry them. */
    private inline fun facts(
        s: DeviceSnapshot,
        body: (DesktopFacts) -> RuleOutcome,
    ): RuleOutcome {
        // The absence of the whole desktop block is reported before any rule-specific check, so
        // every rule here gives NotApplicable on a snapshot from a non-desktop collector.
        val desktop = s.desktop ?: return RuleOutcome.NotApplicable
        return body(desktop)
    }

    /** Name match: any marker appearing anywhere in the lower-cased tool name. */
    private fun McpServer.nameMatches(markers: Set<String>): Boolean {
        // The markers are all lower-case, so lower-casing the name makes the match
        // case-insensitive. Matching is by substring: "file" also matches "filesystem" and
        // "profile".
        val n = name.lowercase()
        return markers.any { it in n }
    }

    /** Launched through a command interpreter — the configured form of a shell. */
    private fun McpServer.isShellLauncher(): Boolean {
        // The leaf rule is kept identical to the filters in ModelHasShellAccess and
        // ModelToolFetchesCodeToRun. If the three drift apart, a shell tool could be counted here
        // but not reported there.
        val leaf = launcher?.lowercase()
            ?.substringAfterLast('\\')
            ?.substringAfterLast('/')
            ?: return false
        // This uses the same set as ModelHasShellAccess, so changing GENERAL_PURPOSE changes both
        // rules at once.
        return leaf in GENERAL_PURPOSE
    }
}
