/*
 * Checks both halves of a diagram. layoutDiagramBlocks turns a draw fence in an answer into slot 0
 * between its paragraphs. The spec stored for that slot in research metadata is then parsed and
 * built into a scene with the light palette.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.diagramMapsFromResearchMetadata
import ai.branoza.chat.data.api.diagramSpecFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J43: a diagram fence becomes a slot, and the spec stored for it draws its labelled shapes. */
class DiagramSceneTest {
    @Test
    fun storedSpecBuildsSceneWithLabelledShapes() {
        val answer = "Построим:\n```draw\nтреугольник ABC\n```\nГотово."
        assertEquals(
            listOf(
                MarkdownBlock.Paragraph(listOf(MarkdownInline.Text("Построим:"))),
                MarkdownBlock.DiagramSlot(0),
                MarkdownBlock.Paragraph(listOf(MarkdownInline.Text("Готово."))),
            ),
            parseMarkdown(layoutDiagramBlocks(answer).text),
        )

        // A right triangle with legs 4 and 3: a closed polygon through A, B and C, plus the
        // segment AC labelled b.
        val metadata = JSONObject(
            """{"diagrams":[{"points":{"A":[0,0],"B":[4,0],"C":[0,3]},
               "items":[{"poly":["A","B","C"]},{"seg":["A","C"],"label":"b"}]}]}""",
        )
        val maps = diagramMapsFromResearchMetadata(metadata)!!
        val spec = parseDiagramJson(diagramSpecFor(maps, 0)!!)!!
        val scene = DiagramSceneBuilder(spec, BranozaLightPalette).build()!!

        // Expects one closed shape with three vertices, point labels in A, B, C order, the item
        // label b, and one dot per point.
        val triangle = scene.shapes.single { it.closed }
        assertEquals(3, triangle.points.size)
        assertEquals(listOf("A", "B", "C"), scene.labels.filter { it.kind == LabelKind.POINT }.map { it.text })
        assertTrue(scene.labels.any { it.kind == LabelKind.ITEM && it.text == "b" })
        assertEquals(3, scene.dots.size)
    }
}
