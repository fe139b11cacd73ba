package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.nip34Git.ui.CodeHighlighter
import com.bririria.amethyst.commons.nip34Git.ui.ComposableSingletonsGitBrowseUiKt
import com.bririria.amethyst.commons.ui.components.rememberShortNotice
import com.bririria.quartz.nip34Git.git.GitCommit
import com.bririria.quartz.nip34Git.git.GitTreeEntry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where the code view keeps its copies of repositories. */
private val GIT_CACHE = File(System.getProperty("java.io.tmpdir"), "amethyst_git")

/**
 * A repository's code, read from its [cloneUrls]: "Code" (the file tree, a search over paths and
 * text, a file highlighted by language with copy), "Commits" (the log), and [patchesAndIssues].
 */
@Composable
fun ColumnScope.GitCodeView(
    cloneUrls: List<String>,
    patchesAndIssues: @Composable () -> Unit,
) {
    var attempt by remember { mutableIntStateOf(0) }
    val opened by produceState<Result<GitCodeReader>?>(null, cloneUrls, attempt) {
        value = null
        value = withContext(Dispatchers.IO) { runCatching { GitCodeReader.open(cloneUrls, GIT_CACHE) } }
    }
    DisposableEffect(opened) { onDispose { opened?.getOrNull()?.close() } }
    var tab by remember { mutableIntStateOf(0) }
    TabRow(tab) {
        Tab(tab == 0, { tab = 0 }, text = { Text("Code") })
        Tab(tab == 1, { tab = 1 }, text = { Text("Commits") }, icon = ComposableSingletonsGitBrowseUiKt.lambda_2034630042)
        Tab(tab == 2, { tab = 2 }, text = { Text("Patches and issues") })
    }
    if (tab == 2) return patchesAndIssues()
    val result = opened
    when {
        cloneUrls.isEmpty() -> Text("The announcement names no clone URL.", Modifier.padding(16.dp))
        result == null -> Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator()
            Text("Reading ${GitCodeReader.readableUrls(cloneUrls).firstOrNull() ?: cloneUrls.first()}")
        }
        result.isFailure -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Could not read the repository: ${result.exceptionOrNull()?.message}", color = MaterialTheme.colorScheme.error)
            Button(onClick = { attempt++ }, content = ComposableSingletonsGitBrowseUiKt.lambda_1309333408)
        }
        tab == 0 -> CodeTab(result.getOrThrow())
        else -> CommitsTab(result.getOrThrow())
    }
}

@Composable
private fun CodeTab(reader: GitCodeReader) {
    val pathString = remember(reader) { mutableStateOf("") }
    val openFilePath = remember(reader) { mutableStateOf<String?>(null) }
    var query by remember(reader) { mutableStateOf("") }
    val filePath = openFilePath.value
    if (filePath != null) return FileView(reader, filePath, openFilePath)
    val path = pathString.value.split('/').filter { it.isNotEmpty() }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { pathString.value = "" }) { Text(reader.url.substringAfterLast('/').removeSuffix(".git").ifBlank { "/" }) }
        path.forEachIndexed { i, segment ->
            Text("/")
            TextButton(onClick = { pathString.value = path.take(i + 1).joinToString("/") }) { Text(segment) }
        }
    }
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("git_code_search"), label = { Text("Search the code") }, singleLine = true)
    if (query.isNotBlank()) {
        val hits by produceState<List<Any?>>(emptyList(), reader, query) { value = withContext(Dispatchers.IO) { reader.search(query) } }
        LazyColumn { items(hits.size) { SearchResultsItem(hits, openFilePath, it) } }
    } else {
        val entries by produceState<List<GitTreeEntry>>(emptyList(), reader, pathString.value) { value = withContext(Dispatchers.IO) { reader.tree(pathString.value) } }
        LazyColumn { items(entries.size) { EntryItem(entries, path, pathString, openFilePath, it) } }
    }
}

@Composable
private fun FileView(
    reader: GitCodeReader,
    filePath: String,
    openFilePath: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val notice = rememberShortNotice()
    val text by produceState<String?>(null, reader, filePath) { value = withContext(Dispatchers.IO) { reader.readFile(filePath) } }
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val code = text ?: ""
    val highlighted = remember(code, filePath, dark) { highlightCode(code, CodeHighlighter.languageOf(filePath), dark) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { openFilePath.value = null }) { Icon(MaterialSymbols.AutoMirrored.ArrowBack, "Back to the files") }
        Text(filePath, Modifier.weight(1f), fontFamily = FontFamily.Monospace)
        IconButton(onClick = { scope.launch { copyCodeToClipboard(clipboard, code, notice) } }) { Icon(MaterialSymbols.ContentCopy, "Copy") }
    }
    SelectionContainer {
        Text(
            highlighted,
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()).padding(12.dp).testTag("git_code_file"),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            softWrap = false,
        )
    }
}

@Composable
private fun CommitsTab(reader: GitCodeReader) {
    val commits by produceState<List<GitCommit>>(emptyList(), reader) { value = withContext(Dispatchers.IO) { reader.log() } }
    val openCommit = remember(reader) { mutableStateOf<String?>(null) }
    openCommit.value?.let { oid ->
        SelectionContainer { Text("Commit $oid", Modifier.padding(12.dp), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
    }
    val rows = remember(commits) { GitCommitLogItem(commits, openCommit) }
    LazyColumn { items(commits.size) { with(rows) { Content(it) } } }
}
