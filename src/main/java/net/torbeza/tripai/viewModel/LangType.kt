/*
 * Maps each language constant to a fixed integer code from 1 to 5 through getData; every constant
 * overrides it, so the base value of 0 is never returned.
 */
package net.torbeza.tripai.viewModel

enum class LangType
{
    LangKO {
        override fun getData(): Int
        {
            return 1
        }
    },
    LangCN {
        override fun getData(): Int
        {
            return 2
        }
    },
    LangTW {
        override fun getData(): Int
        {
            return 3
        }
    },
    LangEN {
        override fun getData(): Int
        {
            return 4
        }
    },
    LangJP {
        override fun getData(): Int
        {
            return 5
        }
    };

    open fun getData(): Int
    {
        return 0
    }
}
