/*
 * Wraps the view model's report submission as a function that takes an AIReportSubmission.
 */
package chat.mural.ui

import chat.mural.MuralViewModel
import chat.mural.core.AIReportSubmission

internal class SubmitReport(private val viewModel: MuralViewModel) : (AIReportSubmission) -> Unit {
    override fun invoke(report: AIReportSubmission) {
        viewModel.submitReport(report)
    }
}
