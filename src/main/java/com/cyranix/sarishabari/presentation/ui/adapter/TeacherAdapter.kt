/*
 * Shows a fixed list of Teacher records in item_teacher rows, with name, designation, subject,
 * institute and a circle-cropped photo that falls back to a placeholder drawable. A row tap goes
 * to onItemClick. The call button opens the dialer with the teacher's phone, and the map button
 * opens locationUrl or, failing that, a map search built from the address or institute.
 */
package com.cyranix.sarishabari.presentation.ui.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import coil.transform.CircleCropTransformation
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.Teacher

class TeacherAdapter(
    private val teachers: List<Teacher>,
    private val onItemClick: (Teacher) -> Unit
) : RecyclerView.Adapter<TeacherAdapter.TeacherViewHolder>() {

    class TeacherViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.teacherName)
        val designation: TextView = view.findViewById(R.id.teacherDesignation)
        val subject: TextView = view.findViewById(R.id.teacherSubject)
        val institute: TextView = view.findViewById(R.id.teacherInstitution)
        val image: ImageView = view.findViewById(R.id.teacherImage)
        val btnCall: LinearLayout = view.findViewById(R.id.btnCall)
        val btnMap: LinearLayout = view.findViewById(R.id.btnMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeacherViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_teacher, parent, false)
        return TeacherViewHolder(view)
    }

    /**
     * Everything is reassigned on each bind because holders are reused for other teachers while
     * scrolling.
     */
    override fun onBindViewHolder(holder: TeacherViewHolder, position: Int) {
        val teacher = teachers[position]
        holder.name.text = teacher.name
        holder.designation.text = teacher.designation
        holder.subject.text = teacher.subject
        holder.institute.text = teacher.institute
        
        // Image Loading
        if (teacher.imageUrl.isNotEmpty()) {
            // The placeholder drawable shows during loading and replaces the photo if the load
            // fails.
            holder.image.load(teacher.imageUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_teacher_placeholder)
                error(R.drawable.ic_teacher_placeholder)
                transformations(CircleCropTransformation())
            }
        } else {
            // The photo must be reset in this branch, or a reused holder keeps or later receives
            // the previous teacher's picture.
            holder.image.dispose()
            holder.image.setImageResource(R.drawable.ic_teacher_placeholder)
        }
        
        holder.itemView.setOnClickListener { onItemClick(teacher) }

        // The tel: URI is built from phone as it stands; ACTION_DIAL only fills in the dialer.
        holder.btnCall.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = "tel:${teacher.phone}".toUri()
            holder.itemView.context.startActivity(intent)
        }

        holder.btnMap.setOnClickListener {
            if (teacher.locationUrl.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, teacher.locationUrl.toUri())
                holder.itemView.context.startActivity(intent)
            } else {
                // The fallback order is locationUrl, then address, then institute. Example: with
                // no locationUrl and an empty address, the institute name is URL-encoded into
                // geo:0,0?q=, which asks the map app to search by text rather than by coordinates.
                val query = if (teacher.address.isNotEmpty()) teacher.address else teacher.institute
                val mapIntent = Intent(Intent.ACTION_VIEW)
                mapIntent.data = "geo:0,0?q=${Uri.encode(query)}".toUri()
                holder.itemView.context.startActivity(mapIntent)
            }
        }
    }

    override fun getItemCount() = teachers.size
}
