/*
 * Names four operations, Plus, Minus, Div and Multiply, with no data attached.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

enum class ProcessType {
    Plus, Minus, Div, Multiply
}
