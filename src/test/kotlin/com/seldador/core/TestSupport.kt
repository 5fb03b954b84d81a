/*
 * Shared fixtures for the core tests: one scanner over the default rules and policy, snapshot
 * builders stamped at NOW, and ScanReport lookups by rule id.
 */
package com.seldador.core

import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Platform
import com.seldador.core.model.Severity
import com.seldador.core.scoring.ScoringPolicy

/** Collection time of every test snapshot. */
const val NOW = 1_750_000_000_000L

/**
 * File-private, so every scan in the tests goes through this one instance.
 */
private val scanner = SeldadorScanner(rules = DefaultRules.ALL, policy = ScoringPolicy.DEFAULT)

fun scan(snapshot: DeviceSnapshot): ScanReport = scanner.scan(snapshot)

fun android(): DeviceSnapshot = DeviceSnapshot(Platform.ANDROID, NOW)

fun scanDesktop(facts: DesktopFacts, base: DeviceSnapshot = DeviceSnapshot(Platform.DESKTOP, NOW)): ScanReport =
    scan(base.copy(desktop = facts))

fun windows(): DesktopFacts = DesktopFacts(DesktopOs.WINDOWS)

/**
 * single throws if the id has no report or more than one.
 */
fun ScanReport.report(id: String): RuleReport = rules.single { it.ruleId == id }

fun ScanReport.outcome(id: String): RuleReport.Outcome = report(id).outcome

/**
 * Keeps the order of the result's findings.
 */
fun ScanReport.findings(id: String): List<Finding> = result.findings.map { it.finding }.filter { it.ruleId == id }

/** Subject id and severity of each finding of rule [id], in the report's order. */
fun ScanReport.got(id: String): List<Pair<String, Severity>> = findings(id).map { it.subjectId to it.severity }
